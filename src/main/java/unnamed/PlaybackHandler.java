/*
 * When editor playback stops, this releases the session's background thread, turns zoom back on
 * and redraws the edits over the image.
 */
package unnamed;

/** Ends playback for the editor: stops the render thread and shows the editing overlays again. */
public class PlaybackHandler implements EditorState.PlaybackListener {
    public final EditorActivity activity;

    public PlaybackHandler(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackStopped() {
        // Releasing first stops the frame loop from reposting itself.
        if (activity.renderSession != null) activity.renderSession.release();
        activity.imageView.setZoomActivated(true);
        activity.renderEdits();
    }
}
