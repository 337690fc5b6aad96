package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * Export skeleton, to be completed by the export issue: writes the project's still frame, its longer side
 * at resolution, watermarked when withLogo, to the path it runs with (".gif": one frame; else an MP4 of
 * duration x repeatCount at one frame a second). The result is that path, or null when writing failed.
 */
public class ExportTask extends AsyncTask<String, Integer, String> {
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

    @Override
    protected String doInBackground(String... paths) {
        Bitmap src = project.thumbnail;
        float k = (float) (resolution > 0 ? resolution : Math.max(src.getWidth(), src.getHeight()))
                / Math.max(src.getWidth(), src.getHeight());
        int w = even(src.getWidth() * k), h = even(src.getHeight() * k);
        Bitmap frame = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        if (withLogo && watermark != null) {
            new Canvas(frame).drawBitmap(watermark, w - watermark.getWidth(), h - watermark.getHeight(), null);
        }
        File out = new File(paths[0]);
        try {
            if (out.getName().endsWith(".gif")) {
                int[] pixels = new int[w * h];
                frame.getPixels(pixels, 0, w, 0, 0, w, h);
                try (OutputStream os = new FileOutputStream(out)) {
                    GifEncoder gif = new GifEncoder(os, w, h, 0);
                    gif.addImage(pixels, w, new ImageOptions().setDelay(Math.max(duration, 100), TimeUnit.MILLISECONDS));
                    gif.finishEncoding();
                }
            } else {
                int seconds = Math.max(1, duration / 1000 * repeatCount);
                AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(out, 1);
                for (int i = 1; i <= seconds; i++) {
                    encoder.encodeImage(frame);
                    publishProgress(100 * i / seconds);
                }
                encoder.finish();
            }
        } catch (IOException e) {
            return null;
        }
        return out.getPath();
    }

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
        if (listener != null && path != null) {
            listener.onFinished(path);
        }
    }
}
