/*
 * Keeps undo entries tagged with step numbers, so one user action can span several entries.
 * nextStep hands out the numbers and empties the redo stack on every record. recordScore always
 * opens a new step, while recordScores and recordBitmap(.., false) join an erase stroke begun by
 * beginStroke: the stroke's first joining record fixes its step and recordBitmap closes it.
 * getInstance gives one shared history.
 */
package unnamed;

import android.graphics.Bitmap;

import com.motion.core.models.Score;

import java.util.List;
import java.util.Stack;

/**
 * Undo and redo of the editor, entries grouped by step. A mask entry holds the mask before its step;
 * currentMask is the editor's live mask. An erase stroke (beginStroke .. recordBitmap(.., false))
 * is one step.
 */
public class EditHistory {
    /**
     * A mask entry has isMask true and its mask set; a score entry has isMask false, its score
     * set, and added telling whether that score was added or removed.
     */
    public static class Entry {
        public int step;
        public Score score;
        public boolean added;
        public Bitmap mask;
        public boolean isMask;

        public Entry(int step, Bitmap mask, boolean isMask) {
            this.step = step;
            this.mask = mask;
            this.isMask = isMask;
        }

        Entry(int step, Score score, boolean added) {
            this.step = step;
            this.score = score;
            this.added = added;
        }
    }

    private static EditHistory instance;
    public final Stack<Entry> undoStack = new Stack<>(), redoStack = new Stack<>();
    public int currentStep;
    public Bitmap currentMask;
    /**
     * -1 means no stroke, -2 a stroke begun with no step yet, and 0 or more the step that every
     * joining record of the stroke reuses.
     */
    private int strokeStep = -1;

    public static EditHistory create() {
        return instance = new EditHistory();
    }

    public static EditHistory getInstance() {
        return instance != null ? instance : create();
    }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
        currentStep = 0;
        currentMask = null;
        strokeStep = -1;
    }

    public void beginStroke() {
        strokeStep = -2;
    }

    public void endStroke() {
        strokeStep = -1;
    }

    /**
     * Trace: with currentStep 3, beginStroke and then recordScores gets step 3 and stores it in
     * strokeStep, and currentStep becomes 4; the closing recordBitmap(.., false) gets 3 again.
     */
    private int nextStep(boolean join) {
        redoStack.clear();
        if (join && strokeStep >= 0) return strokeStep;
        int step = currentStep++;
        if (join && strokeStep == -2) strokeStep = step;
        return step;
    }

    public void recordScore(Score score, boolean added) {
        undoStack.push(new Entry(nextStep(false), score, added));
    }

    public void recordScores(List<Score> scores, boolean added) {
        int step = nextStep(true);
        for (Score s : scores) undoStack.push(new Entry(step, s, added));
    }

    /** before: the mask as it was before the edit; after: the live mask. newStep false joins an open stroke. */
    public void recordBitmap(Bitmap before, Bitmap after, boolean newStep) {
        undoStack.push(new Entry(nextStep(!newStep), before, true));
        currentMask = after;
        if (!newStep) endStroke();
    }
}
