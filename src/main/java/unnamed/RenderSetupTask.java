package unnamed;

import android.graphics.Bitmap;

/** Runs first on the playback thread: hands the frozen mask to the session. */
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
        session.scoreStore.rebuild();
    }
}
