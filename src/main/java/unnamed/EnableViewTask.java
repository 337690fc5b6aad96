/*
 * Marks its view enabled each time it runs; running it on a view that is already enabled changes
 * nothing.
 */
package unnamed;

import android.view.View;

/** Enables a view again after a short lock. */
public class EnableViewTask implements Runnable {
    public final View view;

    public EnableViewTask(EditorActivity activity, View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setEnabled(true);
    }
}
