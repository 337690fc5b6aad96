/*
 * The session for the current picture is reached through instance; setProject loads the project,
 * and release stops playback. The frame loop alternates between two output bitmaps, advances phase
 * by the elapsed time and reschedules itself on its own looper. renderFrame and its helpers are
 * static, and field caches the last motion field under a key built from its inputs.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.motion.core.models.Project;
import com.motion.core.models.Score;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's picture and scores, shared as instance. Playback runs renderRunnable on backgroundThread:
 * every FRAME_MS it renders the loop at the phase the time reached (renderFrame) and hands it to renderListener.
 */
public class RenderSession {
    public static final int FRAME_MS = 40;
    public static RenderSession instance;
    public Project project;
    public ScoreStore scoreStore;
    public Score previewScore;
    public Bitmap sourceBitmap, maskBitmap;
    public int speed;
    public float phase;
    public long frameTime;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public RenderListener renderListener;
    /**
     * Two buffers are used in turn, so the bitmap just handed to the listener is not drawn over by
     * the next frame.
     */
    private final Bitmap[] frames = new Bitmap[2];
    private int frame;
    public Runnable renderRunnable = () -> {
        long start = SystemClock.uptimeMillis();
        Bitmap src = sourceBitmap;
        RenderListener listener = renderListener;
        // Without a picture or a listener, the loop stops here and is not rescheduled.
        if (src == null || listener == null) return;
        Bitmap out = frames[frame ^= 1];
        if (out == null || out.getWidth() != src.getWidth() || out.getHeight() != src.getHeight()) {
            out = frames[frame] = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // A loop lasts project.duration at speed 5000, speed / 5000 times that otherwise (the bar shows 10000 - speed).
        if (frameTime > 0) phase = (phase + (start - frameTime) * 5000f / Math.max(500, speed) / Math.max(FRAME_MS, project.duration)) % 1f;
        frameTime = start;
        renderFrame(src, maskBitmap, scoreStore.scores, 1f, phase, out);
        listener.onFrame(out);
        Handler handler = backgroundHandler;
        // Reposts only from the handler's own thread, at a fixed time after this frame's start. A
        // call from another thread draws one frame, and after release the null handler ends the
        // chain.
        if (handler != null && handler.getLooper() == Looper.myLooper()) handler.postAtTime(this.renderRunnable, start + FRAME_MS);
    };

    public RenderSession(Project project) {
        setProject(project);
    }

    public void setProject(Project project) {
        release();
        this.project = project;
        sourceBitmap = project.originalImage;
        scoreStore = new ScoreStore(project.scores);
        speed = project.speed;
    }

    public void release() {
        // quitSafely lets messages that are already due run and drops later ones, such as the next
        // posted frame.
        if (backgroundThread != null) backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        previewScore = null;
    }

    /** True when the score itself, or one of the same kind at the same point, is held. */
    public boolean containsScore(Score score) {
        for (Score s : scoreStore.scores) {
            // Targets are ignored, so any score of the same kind starting at the same point
            // counts.
            if (s == score || (s.x == score.x && s.y == score.y && s.anchor == score.anchor)) return true;
        }
        return false;
    }

    public void removeScore(Score score) {
        scoreStore.scores.remove(score);
        scoreStore.rebuild();
    }

    private static long fieldKey;
    private static float[][] field;

    /**
     * Renders the loop at phase (0 <= phase < 1) of source into out (same size, ARGB_8888): a cross-fade of two
     * copies warped back along the motion field by phase and phase - 1, weighted 1 - phase and phase, so phase 0
     * is the source and the loop joins. mask (null or source size): non-transparent pixels are frozen; score
     * coordinates times scoreScale are source pixels.
     */
    public static void renderFrame(Bitmap source, Bitmap mask, List<Score> scores, float scoreScale, float phase, Bitmap out) {
        int w = source.getWidth(), h = source.getHeight();
        int[] s = new int[w * h], o = new int[w * h];
        source.getPixels(s, 0, w, 0, 0, w, h);
        float[][] f = field(w, h, mask, scores, scoreScale);
        float[] fx = f[0], fy = f[1];
        float q = phase - 1;
        // Example: phase 0.25 gives t = 64, so each pixel is 75% the source moved 0.25 along its
        // motion and 25% the source moved 0.75 against it. Near phase 1, the second copy is the
        // source itself.
        int t = Math.round(phase * 256);
        for (int y = 0, i = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i++) {
                float vx = fx[i], vy = fy[i];
                // Pixels with no motion, masked ones included, are copied without sampling.
                o[i] = vx == 0 && vy == 0 ? s[i] : mix(sample(s, w, h, x - phase * vx, y - phase * vy),
                        sample(s, w, h, x - q * vx, y - q * vy), t);
            }
        }
        out.setPixels(o, 0, w, 0, 0, w, h);
    }

    /** Per-pixel motion: inverse-distance weighting of the arrows (anchors weigh in as zero) on a grid of
     * about 128 cells a side, bilinear between its nodes, zero under the mask; the last one is kept. */
    private static synchronized float[][] field(int w, int h, Bitmap mask, List<Score> scores, float k) {
        // A mask is told apart by its identity and its generation id, which changes when its
        // pixels change.
        long key = ((w * 31L + h) * 31 + Float.floatToIntBits(k)) * 31;
        if (mask != null) key = (key + System.identityHashCode(mask)) * 31 + mask.getGenerationId();
        List<Score> list = new ArrayList<>(scores);
        boolean moves = false;
        for (Score c : list) {
            key = (((key * 31 + Float.floatToIntBits(c.x)) * 31 + Float.floatToIntBits(c.y)) * 31
                    + Float.floatToIntBits(c.targetX)) * 31 + Float.floatToIntBits(c.targetY) + (c.anchor ? 7 : 0);
            // moves stays false when there are only anchors or every arrow ends where it starts,
            // and the field is then all zero.
            moves |= !c.anchor && (c.x != c.targetX || c.y != c.targetY);
        }
        if (field != null && key == fieldKey && field[0].length == w * h) return field;
        float[] fx = new float[w * h], fy = new float[w * h];
        if (moves) {
            // Example: 1080 x 1920 gives g = 15, gw = 73 and gh = 129; the two extra nodes keep n
            // + gw + 1 inside the arrays for the last row and column.
            int g = (int) Math.ceil(Math.max(w, h) / 128f), gw = (w - 1) / g + 2, gh = (h - 1) / g + 2;
            float[] nx = new float[gw * gh], ny = new float[gw * gh];
            for (int j = 0, n = 0; j < gh; j++) {
                for (int i = 0; i < gw; i++, n++) {
                    float sum = 0, sx = 0, sy = 0;
                    for (Score c : list) {
                        // The 1e-4 floor gives a node sitting on a score a weight of 10000 instead
                        // of a division by zero. Example: an arrow of 10 to the right and an
                        // anchor, both 100 away from a node, give that node 10 * 1e-4 / 2e-4 = 5.
                        float dx = c.x * k - i * g, dy = c.y * k - j * g, wt = 1 / Math.max(dx * dx + dy * dy, 1e-4f);
                        sum += wt;
                        if (!c.anchor) {
                            sx += wt * (c.targetX - c.x) * k;
                            sy += wt * (c.targetY - c.y) * k;
                        }
                    }
                    nx[n] = sx / sum;
                    ny[n] = sy / sum;
                }
            }
            int[] m = new int[w * h];
            if (mask != null) mask.getPixels(m, 0, w, 0, 0, w, h);
            for (int y = 0, p = 0; y < h; y++) {
                float ty = (y % g) / (float) g;
                for (int x = 0; x < w; x++, p++) {
                    // A non-zero mask alpha leaves the pixel's motion at zero; with no mask, m is
                    // all zero and nothing is skipped.
                    if (m[p] >>> 24 != 0) continue;
                    int n = y / g * gw + x / g;
                    float tx = (x % g) / (float) g;
                    fx[p] = lerp(lerp(nx[n], nx[n + 1], tx), lerp(nx[n + gw], nx[n + gw + 1], tx), ty);
                    fy[p] = lerp(lerp(ny[n], ny[n + 1], tx), lerp(ny[n + gw], ny[n + gw + 1], tx), ty);
                }
            }
        }
        fieldKey = key;
        return field = new float[][]{fx, fy};
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static int sample(int[] s, int w, int h, float x, float y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        // dx and dy drop to 0 on the last column and row, so the neighbours stay in range.
        int x0 = (int) x, y0 = (int) y, i = y0 * w + x0, dx = x0 < w - 1 ? 1 : 0, dy = y0 < h - 1 ? w : 0;
        // Fractions are in 1/256 steps: x 3.5 gives x0 3 and tx 128, an even blend.
        int tx = (int) ((x - x0) * 256);
        return mix(mix(s[i], s[i + dx], tx), mix(s[i + dy], s[i + dy + dx], tx), (int) ((y - y0) * 256));
    }

    /** a and b blended, t of 256 of b; two channels at a time. */
    private static int mix(int a, int b, int t) {
        int u = 256 - t;
        // Red and blue are blended together in one int, and alpha and green in another; each
        // product is at most 255 * 256, so no channel spills into the next. t 0 returns a, and t
        // 256 returns b.
        return ((a & 0xFF00FF) * u + (b & 0xFF00FF) * t >>> 8 & 0xFF00FF) | ((a >>> 8 & 0xFF00FF) * u + (b >>> 8 & 0xFF00FF) * t & 0xFF00FF00);
    }
}
