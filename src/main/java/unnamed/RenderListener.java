/*
 * onFrame is called from the session's background thread and posts each frame to the UI thread;
 * frames that arrive after playback stops are dropped.
 */
package unnamed;

import android.graphics.Bitmap;

/** Puts frames rendered off the main thread on the editor's image while it plays. */
public class RenderListener {
    public final EditorActivity activity;

    public RenderListener(EditorActivity activity) {
        this.activity = activity;
    }

    public void onFrame(Bitmap frame) {
        activity.runOnUiThread(() -> {
            if (activity.editorState.playing) activity.imageView.setImageBitmap(frame);
        });
    }
}
