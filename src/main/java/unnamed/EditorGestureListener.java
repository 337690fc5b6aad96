/*
 * Consumes every touch sequence on the hint and hides the hint on a single tap.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Gestures on the editor's hint: a tap hides it. */
public class EditorGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final EditorState state;

    public EditorGestureListener(EditorState state) {
        this.state = state;
    }

    /**
     * Returning true on down keeps the hint's touch listener receiving the rest of the gesture;
     * otherwise no tap would be reported.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        state.hintView.setVisibility(View.INVISIBLE);
        return true;
    }
}
