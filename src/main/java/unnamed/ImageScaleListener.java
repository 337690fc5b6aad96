/*
 * Forwards every zoom change of the editor's ZoomImageView to EditorActivity.renderEdits.
 */
package unnamed;

import com.motion.core.views.ZoomImageView;

/** Re-renders the editor's overlays when the zoom changes, so strokes keep their size on screen. */
public class ImageScaleListener implements ZoomImageView.ScaleListener {
    public final EditorActivity activity;

    public ImageScaleListener(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScaleChanged(float zoom) {
        // The zoom value is not passed on; renderEdits runs on every change.
        activity.renderEdits();
    }
}
