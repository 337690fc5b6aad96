/*
 * Registered on the creation screen's shared-element transition, it calls animateDrawerIn once
 * when the transition ends or is cancelled; the other callbacks do nothing.
 */
package unnamed;

import android.transition.Transition;

import com.belnenor.wallpapers.ui.activities.LivePhotoCreationActivity;

/** Fades the creation screen's drawer in once the shared-element enter transition is over. */
public class SharedElementTransitionListener implements Transition.TransitionListener {
    public final LivePhotoCreationActivity activity;

    public SharedElementTransitionListener(LivePhotoCreationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // Removed first, so a later run of the same transition does not animate the drawer again.
        transition.removeListener(this);
        activity.animateDrawerIn();
    }

    @Override
    public void onTransitionCancel(Transition transition) {
        // A cancelled transition still brings the drawer in.
        onTransitionEnd(transition);
    }

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
