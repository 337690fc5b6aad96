/*
 * Posted with the mask to the playback thread, it sets the mask and zeroes phase and frameTime.
 * That makes the next frame the still source with no elapsed time counted, and the scores are
 * marked dirty.
 */
package unnamed;

import android.graphics.Bitmap;

/** Runs first on the playback thread: hands the frozen mask to the session and starts the loop at its still frame. */
public class RenderSetupTask implements Runnable {
    public final RenderSession session;
    public final Bitmap mask;

    public RenderSetupTask(RenderSession session, Bitmap mask) {
        this.session = session;
        this.mask = mask;
    }

    @Override
    public void run() {
        session.maskBitmap = mask;
        session.phase = session.frameTime = 0;
        session.scoreStore.rebuild();
    }
}
