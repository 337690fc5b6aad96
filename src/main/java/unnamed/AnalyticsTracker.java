/*
 * Turns a string map into a Bundle and logs it through Firebase Analytics with the application
 * context held by AppContext, so AppContext.init must have run first.
 */
package unnamed;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/** Firebase Analytics events. */
public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static void logEvent(String name, Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Spaces become underscores in every name, since Analytics names allow only letters,
            // digits and underscores.
            bundle.putString(e.getKey().replace(' ', '_'), e.getValue());
        }
        FirebaseAnalytics.getInstance(AppContext.context).logEvent(name.replace(' ', '_'), bundle);
    }

    public static void logScreen(String name, Map<String, String> params) {
        params.put(FirebaseAnalytics.Param.SCREEN_NAME, name);
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
