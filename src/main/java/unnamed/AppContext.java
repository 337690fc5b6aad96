/*
 * A static slot for the Application, set by init; until init runs, readers such as AppUtils and
 * AnalyticsTracker get null.
 */
package unnamed;

import android.app.Application;

/** Holds the application context for code that has no context of its own. */
public final class AppContext {
    public static Application context;

    private AppContext() {
    }

    public static void init(Application application) {
        context = application;
    }
}
