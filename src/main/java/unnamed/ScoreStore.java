/*
 * scores starts as a copy of the initial list, and add skips scores already held by equals. Every
 * add, even a skipped duplicate, sets dirty, and rebuild does nothing else.
 */
package unnamed;

import com.motion.core.models.Score;

import java.util.ArrayList;
import java.util.List;

/** The scores the render session draws and animates; dirty tells the renderer to rebuild its motion data. */
public class ScoreStore {
    public final List<Score> scores;
    public boolean dirty = true;

    public ScoreStore(List<Score> initial) {
        scores = new ArrayList<>(initial);
    }

    public void add(Score score) {
        if (!scores.contains(score)) scores.add(score);
        dirty = true;
    }

    public void rebuild() {
        dirty = true;
    }
}
