/*
 * Toasts go through the application context from AppContext, so they work from code that has no
 * activity but need AppContext.init first; showToast is short and showMessage is long.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Toast;

/** Toasts and context helpers. */
public final class AppUtils {
    private AppUtils() {
    }

    public static void showToast(String text) {
        Toast.makeText(AppContext.context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(String text) {
        Toast.makeText(AppContext.context, text, Toast.LENGTH_LONG).show();
    }

    public static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; an application context ends the
        // loop and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
