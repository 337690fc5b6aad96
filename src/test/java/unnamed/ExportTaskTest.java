/*
 * Renders a small project with ExportTask and inspects the output with desktop decoders: ImageIO
 * for GIF and jcodec for MP4. project builds a 64x48 grey image with a rectangle and one score
 * that moves it sideways. export runs the task to completion and checks that it returns the output
 * path. The tests then check frame counts, sizes, looping, and where the logo watermark lands.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.belnenor.wallpapers.App;
import com.belnenor.wallpapers.AppTest;
import com.belnenor.wallpapers.R;
import com.motion.core.models.Project;
import com.motion.core.models.Score;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class ExportTaskTest extends AppTest {
    static Project project() {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        // Rectangle from (8, 16) to (28, 32) drawn with defaultPaint, so the motion shows up as
        // changed pixels.
        new Canvas(b).drawRect(8, 16, 28, 32, CreationFileUtils.defaultPaint);
        // nanoTime keeps each project's name, and so its save folder, distinct across calls.
        Project p = new Project("t" + System.nanoTime(), b);
        p.duration = 1000;
        // The score starts at (18, 24), inside the rectangle, and its target (40, 24) lies 22 px
        // to the right.
        Score s = new Score(18, 24, false);
        s.setTarget(40, 24);
        p.scores.add(s);
        return p;
    }

    static File export(Project p, String name, int resolution, int repeats, boolean logo) throws Exception {
        ExportTask t = new ExportTask(p);
        t.duration = p.duration;
        t.resolution = resolution;
        t.repeatCount = repeats;
        t.withLogo = logo;
        t.logoText = "Live\nWallpapers";
        t.watermark = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.loops_wallpaper_watermark);
        File f = new File(App.getInstance().getFilesDir(), name);
        // execute takes the output path, and get() blocks until the file is written, then returns
        // that path.
        assertEquals(f.getPath(), t.execute(f.getPath()).get());
        return f;
    }

    static ImageReader gif(File f) throws Exception {
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(f));
        return r;
    }

    static int[] rgb(BufferedImage i) {
        return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
    }

    @Test
    public void gifIsOneMovingLoopAtTheResolutionThatRepeatsForever() throws Exception {
        File f = export(project(), "a.gif", 64, 3, false);
        ImageReader r = gif(f);
        // A GIF holds one loop of one second at GIF_FPS, whatever repeat count is given (3 here).
        assertEquals(ExportTask.GIF_FPS, r.getNumImages(true));
        BufferedImage first = r.read(0);
        assertEquals(64, first.getWidth());
        assertEquals(48, first.getHeight());
        // The first frame and the middle frame must differ, so the picture moves.
        assertFalse(java.util.Arrays.equals(rgb(first), rgb(r.read(ExportTask.GIF_FPS / 2))));
        // Looks for the looping application extension with a loop count of zero, which GIF readers
        // play forever.
        assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("NETSCAPE2.0\3\1\0\0"));
    }

    @Test
    public void videoIsDurationTimesRepeatsAtEvenSizeAndDecodes() throws Exception {
        File f = export(project(), "a.mp4", 50, 2, false);
        DemuxerTrackMeta m = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(f)).getVideoTrack().getMeta();
        // 1000 ms × 2 repeats = 2 s, so the file has 2 × VIDEO_FPS frames.
        assertEquals(2 * ExportTask.VIDEO_FPS, m.getTotalFrames());
        assertEquals(2.0, m.getTotalDuration(), 0.01);
        assertEquals(50, m.getVideoCodecMeta().getSize().getWidth());
        // Width 50 gives a height of 48 × 50 / 64 = 37.5; the file holds 38, an even size.
        assertEquals(38, m.getVideoCodecMeta().getSize().getHeight());
        // The last frame index must still decode.
        assertNotNull(FrameGrab.getFrameFromFile(f, 2 * ExportTask.VIDEO_FPS - 1));
        // No .part file may remain once the task has returned.
        assertFalse(new File(f.getPath() + ".part").exists());
    }

    @Test
    public void watermarkLandsInTheBottomRightCornerOnlyWithLogo() throws Exception {
        Project p = project();
        // At a width of 200 the frames are 200x150; both renders come from the same project.
        int[] plain = rgb(gif(export(p, "p.gif", 200, 1, false)).read(0));
        int[] marked = rgb(gif(export(p, "m.gif", 200, 1, true)).read(0));
        int changed = 0, yellow = 0;
        for (int i = 0; i < plain.length; i++) {
            // Compares only the low byte, the blue channel; a difference over 40 counts as
            // changed.
            if (Math.abs((plain[i] & 255) - (marked[i] & 255)) > 40) {
                changed++;
                // Index i gives x = i % 200 and y = i / 200; every changed pixel must lie at x ≥
                // 50 and y ≥ 75.
                assertTrue("x " + i % 200 + " y " + i / 200, i % 200 >= 50 && i / 200 >= 75);
                // Blue under 80 with green (bits 8 to 15) over 150 counts as yellow.
                if ((marked[i] & 255) < 80 && (marked[i] >> 8 & 255) > 150) yellow++;
            }
        }
        assertTrue(yellow > 1000);
        // Some changed pixels must be other than yellow as well.
        assertTrue(changed > yellow);
    }
}
