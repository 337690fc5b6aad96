/*
 * Checks that playback frames slide the picture along an arrow score while the anchor column and
 * the masked band stay still. It tests this twice: once by calling RenderSession.renderFrame
 * directly, and once by running the editor activity under Robolectric. All helpers build the same
 * synthetic 64x64 scene. The assertions read only the low byte of each pixel, its blue channel,
 * and compare the column of the brightest pixel on row 32 or the largest per-pixel difference
 * between two bitmaps.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.belnenor.wallpapers.AppTest;
import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.ui.activities.LivePhotoCreationActivity;
import com.motion.core.models.Project;
import com.motion.core.models.Score;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class PlaybackTest extends AppTest {
    /** 64x64 black, white columns at x 20 and 50; arrow (20,32)->(28,32), anchor (50,32); mask rows 48+. */
    private static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        // Each rectangle is one pixel wide because its right edge is exclusive, so a still row has
        // its brightest pixel exactly at x 20.
        c.drawRect(20, 0, 21, 64, p);
        c.drawRect(50, 0, 51, 64, p);
        return b;
    }

    private static Bitmap mask() {
        Bitmap m = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColor(Color.RED);
        new Canvas(m).drawRect(0, 48, 64, 64, p);
        return m;
    }

    /**
     * Positions are divided by k, so they land back on the drawn columns once scaled by k. frame
     * passes 0.5f for both, and the editor test uses 1.
     */
    private static List<Score> scores(float k) {
        Score arrow = new Score(20 / k, 32 / k, false);
        arrow.setTarget(28 / k, 32 / k);
        return Arrays.asList(arrow, new Score(50 / k, 32 / k, true));
    }

    private static Bitmap frame(float phase) {
        Bitmap out = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        RenderSession.renderFrame(picture(), mask(), scores(0.5f), 0.5f, phase, out);
        return out;
    }

    private static int brightest(Bitmap b, int y) {
        int best = 0;
        // Only x below 40 is scanned, so the anchor column at 50 never wins. The strict
        // greater-than keeps the leftmost of equal pixels, so an all-black row gives 0.
        for (int x = 0; x < 40; x++) if ((b.getPixel(x, y) & 255) > (b.getPixel(best, y) & 255)) best = x;
        return best;
    }

    private static int maxDiff(Bitmap a, Bitmap b, int y0, int y1) {
        int d = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < a.getWidth(); x++) d = Math.max(d, Math.abs((a.getPixel(x, y) & 255) - (b.getPixel(x, y) & 255)));
        }
        return d;
    }

    @Test
    public void framesMoveAlongTheArrowAndHoldAnchorsAndMask() throws Exception {
        Bitmap still = picture(), quarter = frame(0.25f);
        save(quarter, "/tmp/playback_quarter.png");
        assertEquals(20, brightest(still, 32));
        // The arrow is 8 pixels long, so at phase 0.25 the column that starts at 20 is expected 2
        // pixels along, at 22.
        assertEquals(22, brightest(quarter, 32));
        assertEquals(still.getPixel(50, 32), quarter.getPixel(50, 32));
        assertEquals(0, maxDiff(still, quarter, 48, 64));
        // Outside the mask the moved white column meets black, so the difference far exceeds 100.
        assertTrue(maxDiff(still, quarter, 0, 48) > 100);
    }

    @Test
    public void theLoopJoinsWithoutAJump() {
        // Integer division gives the number of frames in a 5000 ms loop. 1 - 1f / perLoop is then
        // the phase of the last frame before the loop wraps to 0.
        int perLoop = 5000 / RenderSession.FRAME_MS;
        assertEquals(0, maxDiff(picture(), frame(0), 0, 64));
        assertTrue(maxDiff(picture(), frame(0.5f), 0, 64) > 100);
        // The last frame must stay close to the still picture, so restarting at phase 0 shows no
        // visible jump.
        assertTrue(maxDiff(picture(), frame(1 - 1f / perLoop), 0, 64) < 24);
    }

    private static void save(Bitmap b, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Callers compare the result by identity, so each new frame is expected to reach the view as a
     * new Bitmap object.
     */
    private static Bitmap shown(EditorActivity a) {
        return ((BitmapDrawable) a.imageView.getDrawable()).getBitmap();
    }

    /** Runs the main looper until done holds, for up to 20 s of real time (AsyncTask, playback thread). */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aStoredPictureWithArrowAndMaskPlaysAndStops() throws Exception {
        Bitmap image = picture();
        Project project = new Project("playtest", image);
        project.scores.addAll(scores(1));
        project.maskBitmap = mask();
        // The project is four frames long, so the second shown frame is expected a quarter along
        // the arrow, like frame(0.25f) in the first test.
        project.duration = 4 * RenderSession.FRAME_MS;
        CreationFileUtils.saveBitmap(image, "playtest", "image.png");
        project.save(true);
        Intent intent = new Intent().putExtra("project_id", project.id);
        EditorActivity editor = Robolectric.buildActivity(LivePhotoCreationActivity.class, intent).setup().get();
        await(() -> editor.projectLoaded);
        Bitmap still = shown(editor);
        editor.findViewById(R.id.iv_play).performClick();
        // The session and its thread are read right after the click, because stopping is expected
        // to set backgroundThread to null.
        RenderSession session = editor.renderSession;
        Thread thread = session.backgroundThread;
        await(() -> shown(editor) != still);
        Bitmap first = shown(editor);
        // Advances the main looper's clock by one frame interval so that the next frame falls due.
        ShadowLooper.idleMainLooper(RenderSession.FRAME_MS, TimeUnit.MILLISECONDS);
        await(() -> shown(editor) != first);
        Bitmap second = shown(editor);
        save(first, "/tmp/playback_frame0.png");
        save(second, "/tmp/playback_frame1.png");
        assertEquals(20, brightest(first, 32));
        assertEquals(22, brightest(second, 32));
        assertEquals(0, maxDiff(first, second, 48, 64));

        // A second click on the same button is expected to stop the thread and show the result
        // bitmap again.
        editor.findViewById(R.id.iv_play).performClick();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(session.backgroundThread);
        ShadowLooper.idleMainLooper();
        assertSame(editor.resultBitmap, shown(editor));
    }
}
