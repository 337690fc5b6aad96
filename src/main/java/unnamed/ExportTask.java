/*
 * Runs off the UI thread, drawing each frame with RenderSession.renderFrame at a phase in 0..1 and
 * feeding it to a GIF or MP4 encoder; progress and the result reach listener on the UI thread.
 * Output goes to path + ".part" and is renamed at the end, so the target path receives the file
 * only after encoding succeeds. The picture and mask are scaled once, and one frame bitmap and one
 * pixel array are reused for all frames.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.motion.core.models.Project;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Renders the project's loop (RenderSession.renderFrame), its longer side at resolution, watermarked with the
 * logo and logoText when withLogo, to the path it runs with: ".gif" one loop of duration at GIF_FPS, looping
 * forever; else an MP4 of duration x repeatCount at VIDEO_FPS. The result is that path, or null when writing failed.
 */
public class ExportTask extends AsyncTask<String, Integer, String> {
    public static final int GIF_FPS = 10, VIDEO_FPS = 25;
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    public final Project project;
    public int duration;
    public int resolution;
    public Bitmap watermark;
    public boolean withLogo;
    public String logoText;
    public int repeatCount = 1;
    public ExportCallback listener;

    public ExportTask(Project project) {
        this.project = project;
    }

    /**
     * Shows 0% before any frame is encoded.
     */
    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onProgress(0);
        }
    }

    @Override
    protected String doInBackground(String... paths) {
        Bitmap image = project.image;
        int iw = image.getWidth(), ih = image.getHeight();
        // k scales the longer side to resolution, or keeps the size when resolution is 0 or less:
        // 4000x3000 at 1080 gives k 0.27, w 1080 and h 810.
        float k = (float) (resolution > 0 ? resolution : Math.max(iw, ih)) / Math.max(iw, ih);
        int w = even(iw * k), h = even(ih * k);
        Bitmap src = Bitmap.createScaledBitmap(image, w, h, true);
        // The mask is scaled without filtering, so its pixels keep their values instead of
        // blending at the edges.
        Bitmap mask = project.maskBitmap == null ? null : Bitmap.createScaledBitmap(project.maskBitmap, w, h, false);
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Bitmap logo = withLogo && watermark != null ? overlay(w, h) : null;
        boolean gif = paths[0].endsWith(".gif");
        // Frames per loop: 3000 ms gives 30 for a GIF and 75 for video, and never fewer than 1.
        int loop = Math.max(1, Math.round(duration * (gif ? GIF_FPS : VIDEO_FPS) / 1000f));
        // A GIF holds one loop and repeats it by itself; video writes the loop repeatCount times.
        int total = gif ? loop : loop * Math.max(1, repeatCount);
        // The loop turns 5000 / speed times in duration, as in playback, rounded to whole turns so that it joins.
        int turns = Math.max(1, Math.min(loop / 2, Math.round(5000f / Math.max(500, project.speed))));
        int[] pixels = new int[w * h];
        File out = new File(paths[0]), tmp = new File(paths[0] + ".part");
        // For video the resource is null, which try-with-resources skips when closing; the video
        // encoder writes tmp itself.
        try (OutputStream os = gif ? new FileOutputStream(tmp) : null) {
            GifEncoder gifEncoder = gif ? new GifEncoder(os, w, h, 0) : null;
            AndroidSequenceEncoder video = gif ? null : AndroidSequenceEncoder.createSequenceEncoder(tmp, VIDEO_FPS);
            // Each GIF frame lasts duration / loop ms, e.g. 3000 / 30 = 100.
            ImageOptions options = new ImageOptions().setDelay(duration / loop, TimeUnit.MILLISECONDS);
            for (int i = 0; i < total; i++) {
                // The phase advances turns/loop per frame. With loop 30 and turns 2, frame 16
                // gives 32 % 30 / 30 = 2/30 and frame 29 gives 28/30, so the next loop restarts at
                // 0 without a jump. Scores are scaled by the export-to-image width ratio.
                RenderSession.renderFrame(src, mask, project.scores, project.scale * w / iw, (float) (i * turns % loop) / loop, frame);
                // The watermark is drawn over each frame after it is rendered.
                if (logo != null) {
                    new Canvas(frame).drawBitmap(logo, 0, 0, null);
                }
                if (gif) {
                    frame.getPixels(pixels, 0, w, 0, 0, w, h);
                    // Ordered dithering to 6x7x6 colours: gifencoder then skips its own quantizer, which is many times slower.
                    for (int j = 0; j < pixels.length; j++) {
                        // d is the threshold at row j / w and column j % w, both taken mod 4, so
                        // the 4x4 table tiles the whole image.
                        int c = pixels[j], d = BAYER[j / w % 4 * 4 + j % w % 4];
                        // The alpha byte of each dithered pixel is left at 0.
                        pixels[j] = level(c >> 16, 5, d) << 16 | level(c >> 8, 6, d) << 8 | level(c, 5, d);
                    }
                    gifEncoder.addImage(pixels, w, options);
                } else {
                    video.encodeImage(frame);
                }
                // Reaches 100 on the last frame: frame 29 of 30 gives 100 * 30 / 30.
                publishProgress(100 * (i + 1) / total);
            }
            if (gif) {
                gifEncoder.finishEncoding();
            } else {
                video.finish();
            }
        } catch (IOException e) {
            // A failed encode removes the partial file and reports null.
            tmp.delete();
            return null;
        }
        // A failed rename also reports null.
        return tmp.renameTo(out) ? out.getPath() : null;
    }

    /** The watermark, logo left of the text lines, in the bottom-right corner, laid out as the export screen's preview. */
    private Bitmap overlay(int w, int h) {
        Bitmap overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        // For a 1080 px longer side, the logo is 108 wide (never under 80), the font is 37.8 and
        // the gap is 5.4.
        float max = Math.max(w, h), lw = Math.max(80f, 0.1f * max), fs = 0.035f * max, gap = lw * 0.05f;
        Bitmap logo = Bitmap.createScaledBitmap(watermark, Math.round(lw), Math.round(lw * watermark.getHeight() / watermark.getWidth()), true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(fs);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setShadowLayer(2f, 2f, 2f, Color.BLACK);
        // Splitting with limit -1 keeps trailing empty lines, and each one takes a line of height.
        String[] lines = logoText == null ? new String[0] : logoText.split("\n", -1);
        float tw = 0;
        for (String line : lines) {
            tw = Math.max(tw, (int) paint.measureText(line));
        }
        // Text starts at x, so the widest line ends 5 % of its width from the right edge. y is the
        // last line's baseline, which puts the middle of the text block at the middle of the logo.
        float x = w - tw * 1.05f, lh = logo.getHeight(), y = h - ((lh - lines.length * fs) / 2 + gap);
        canvas.drawBitmap(logo, x - lw - gap, h - gap - lh, null);
        // The bottom line is drawn first, and each line above sits fs higher.
        for (int i = lines.length - 1; i >= 0; i--, y -= fs) {
            canvas.drawText(lines[i], x, y, paint);
        }
        return overlay;
    }

    /**
     * 4080 is 255 * 16, so the level index is floor((v * steps * 16 + d * 255 + 127) / 4080),
     * which lies in 0..steps. For v 128 and steps 5, this gives index 2 (output 102) at d 0 and
     * index 3 (output 153) at d 15.
     */
    private static int level(int value, int steps, int dither) {
        return ((value & 255) * steps * 16 + dither * 255 + 127) / 4080 * 255 / steps;
    }

    /**
     * Rounds to the nearest even size, at least 2: 751 gives 752 and 1 gives 2.
     */
    private static int even(float size) {
        return Math.max(2, Math.round(size / 2) * 2);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener != null) {
            listener.onFinished(path);
        }
    }
}
