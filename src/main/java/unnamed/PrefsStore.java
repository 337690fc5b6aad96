/*
 * Every accessor opens the same private file, named after the package plus "_preferences", which
 * is the default shared preferences name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnenor.wallpapers.App;

import java.util.HashSet;
import java.util.Set;

/** The app's SharedPreferences. */
public final class PrefsStore {
    private PrefsStore() {
    }

    public static SharedPreferences getPrefs() {
        App app = App.getInstance();
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        // Unlike the other writers, which use apply, this one writes with commit and waits for the
        // disk.
        getPrefs().edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    /** Adds value to the string set stored under setKey. */
    public static void addValue(String setKey, String value) {
        // The set is copied before adding, because the set getStringSet returns must not be
        // changed in place; adding a value already present leaves the set as it was.
        Set<String> values = new HashSet<>(getPrefs().getStringSet(setKey, new HashSet<>()));
        values.add(value);
        getPrefs().edit().putStringSet(setKey, values).apply();
    }
}
