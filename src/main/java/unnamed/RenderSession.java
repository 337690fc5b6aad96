package unnamed;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.motion.core.models.Project;
import com.motion.core.models.Score;

/**
 * The editor's picture and scores, shared as instance. Playback runs renderRunnable on
 * backgroundThread; the still version shows the plain picture (animation: a later issue).
 */
public class RenderSession {
    public static RenderSession instance;
    public Project project;
    public ScoreStore scoreStore;
    public Score previewScore;
    public Bitmap sourceBitmap, maskBitmap;
    public int speed;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public RenderListener renderListener;
    public Runnable renderRunnable = () -> {
        RenderListener listener = renderListener;
        if (listener != null && sourceBitmap != null) listener.onFrame(sourceBitmap);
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
        if (backgroundThread != null) backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        previewScore = null;
    }

    /** True when the score itself, or one of the same kind at the same point, is held. */
    public boolean containsScore(Score score) {
        for (Score s : scoreStore.scores) {
            if (s == score || (s.x == score.x && s.y == score.y && s.anchor == score.anchor)) return true;
        }
        return false;
    }

    public void removeScore(Score score) {
        scoreStore.scores.remove(score);
        scoreStore.rebuild();
    }
}
