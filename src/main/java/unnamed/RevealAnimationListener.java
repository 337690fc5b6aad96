/*
 * Attached to a reveal animator, it paints view with colorRes, resolved through activity, when the
 * animation starts, and then passes start and end on to callback.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

/** Colours the revealed view when a circular reveal starts and reports start and end. */
public class RevealAnimationListener extends AnimatorListenerAdapter {
    public final View view;
    public final Activity activity;
    public final int colorRes;
    public final RevealCallback callback;

    public RevealAnimationListener(View view, Activity activity, int colorRes, RevealCallback callback) {
        this.view = view;
        this.activity = activity;
        this.colorRes = colorRes;
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Colouring on start keeps the view unchanged until the reveal actually begins.
        view.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
        // callback is called without a null check, so it must be non-null.
        callback.onRevealStart();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        callback.onRevealEnd();
    }
}
