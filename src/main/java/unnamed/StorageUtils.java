/*
 * init must run before creationsDir is read, since the field is null until then; mkdirs also
 * creates missing parents, and its result is not checked.
 */
package unnamed;

import com.belnenor.wallpapers.App;

import java.io.File;

/** The folder under the app's files where each creation keeps its own folder. */
public final class StorageUtils {
    public static File creationsDir;

    private StorageUtils() {
    }

    public static void init() {
        creationsDir = new File(App.getInstance().getFilesDir(), "creations");
        creationsDir.mkdirs();
    }
}
