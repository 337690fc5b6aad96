/*
 * Wires the editor's tool buttons, speed bar and eraser checkboxes to fields that the activity and
 * renderer read, and draws mask strokes into maskLayer.bitmap. setup must run once, after activity
 * and the colour fields are set. applyMode then switches tools, ending any open erase stroke and
 * clearing the selection. setEditingEnabled sizes brush, spacing and blur to the picture and
 * supplies a blank mask, which paintMask and eraseMask draw into and which EditHistory.currentMask
 * shares. deleteSelection and eraseMask feed EditHistory, while stopPlayback and reset end
 * playback and the overlays.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.GestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belnenor.wallpapers.R;
import com.motion.core.models.Project;
import com.motion.core.models.Score;

import java.util.ArrayList;
import java.util.List;

/**
 * Tool state of the editor: the mode (1 arrow, 2 anchor, 3 mask, 4 selection, 5 path, 6 erase), the
 * mask layer and brush, the selection and cursor overlays, the eraser toggles, speed and play state.
 */
public class EditorState {
    public interface PlaybackListener {
        void onPlaybackStopped();
    }

    /** The frozen mask at editor size, drawn translucent over the picture. */
    public static class MaskLayer {
        /**
         * Shared with EditHistory.currentMask through setMaskBitmap; it is null while editing is
         * off, and strokes then only move the cursor.
         */
        public Bitmap bitmap;
        public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        public float radius = 8f;
        private float blurZoom;
        private MaskFilter blur;

        public MaskLayer() {
            // An alpha of 140 out of 255 lets the picture show through the mask.
            paint.setAlpha(140);
        }

        /**
         * The filter is cached per zoom only: radius 8 at zoom 4 gives blur 2, while at zoom 16 it
         * would be 0.5 and is raised to 1. A radius change needs blur reset to null, as
         * setEditingEnabled does.
         */
        public MaskFilter blurFilter(float zoom) {
            if (blur == null || blurZoom != zoom) {
                blurZoom = zoom;
                blur = new BlurMaskFilter(Math.max(1f, radius / zoom), BlurMaskFilter.Blur.NORMAL);
            }
            return blur;
        }
    }

    /**
     * TOOLS and HINTS are parallel: index i is mode i + 1, so both arrays must keep the same
     * order.
     */
    private static final int[] TOOLS = {R.id.btn_mode_arrow, R.id.btn_mode_anchor, R.id.btn_mode_mask,
            R.id.btn_mode_select, R.id.btn_mode_path, R.id.rl_btn_erase};
    private static final int[] HINTS = {R.string.hint_arrow, R.string.hint_anchor, R.string.hint_mask,
            R.string.hint_select, R.string.hint_path, R.string.hint_erase};
    /**
     * Static, so every EditorState shares it; setEditingEnabled rescales it for each picture.
     */
    public static float baseStrokeWidth = 4f;

    public EditorActivity activity;
    /**
     * speed starts at 5000, and the bar keeps it within 500..10000.
     */
    public int yellowColorRes, accentColorRes, blackColorRes, viewMode, viewId, mode = 1, speed = 5000;
    public boolean playing;
    public GestureDetector gestureDetector;
    public PlaybackListener playbackListener;
    public View hintView;
    public SeekBar speedBar;
    public final MaskLayer maskLayer = new MaskLayer();
    public Score selectionStart, selectionEnd;
    public boolean selectionVisible, cursorVisible, maskEraserOn = true, arrowEraserOn, anchorEraserOn;
    public final Paint selectionPaint = strokePaint(), cursorPaint = strokePaint();
    public float cursorX, cursorY, brushSize = 40f, pointSpacing = 60f;
    private final Paint brush = strokePaint(), eraser = strokePaint();
    /**
     * The snapshot seen at the previous brush call; a different object marks the start of a new
     * stroke.
     */
    private Bitmap strokeRef;
    /**
     * End of the last drawn segment, where the next segment of the same stroke begins.
     */
    private float lastX, lastY;
    private CheckBox maskToggle, arrowToggle, anchorToggle;

    /**
     * An anti-aliased, round-capped white stroke. setup recolours the brush red and turns the
     * eraser into a CLEAR paint that wipes mask pixels to transparent.
     */
    private static Paint strokePaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(Color.WHITE);
        return p;
    }

    public void setup() {
        brush.setColor(Color.RED);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        selectionPaint.setColor(color(accentColorRes));
        hintView = activity.findViewById(R.id.tv_hint);
        // Without a gesture detector the hint returns false and takes no touches.
        hintView.setOnTouchListener((v, e) -> gestureDetector != null && gestureDetector.onTouchEvent(e));
        speedBar = activity.findViewById(R.id.sb_speed);
        speedBar.setMax(10000);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Bar and speed run in opposite directions: progress 0 gives 10000 and 9000 gives
                // 1000, while 9800 would give 200 and is raised to 500.
                speed = Math.max(500, 10000 - progress);
                if (activity.renderSession != null) activity.renderSession.speed = speed;
                Project project = activity.project;
                // Only user drags mark the project modified; a programmatic setProgress still
                // updates speed and the running session.
                if (fromUser && project != null) {
                    project.speed = speed;
                    project.modified = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        for (int id : TOOLS) activity.findViewById(id).setOnClickListener(v -> applyMode(v.getId()));
        activity.findViewById(R.id.btn_delete_selection).setOnClickListener(v -> deleteSelection());
        maskToggle = activity.findViewById(R.id.cb_erase_mask);
        arrowToggle = activity.findViewById(R.id.cb_erase_arrows);
        anchorToggle = activity.findViewById(R.id.cb_erase_anchors);
        for (CheckBox box : new CheckBox[]{maskToggle, arrowToggle, anchorToggle}) {
            // Every box reads all three, so the fields always match the boxes whichever one
            // changed.
            box.setOnCheckedChangeListener((b, on) -> {
                maskEraserOn = maskToggle.isChecked();
                arrowEraserOn = arrowToggle.isChecked();
                anchorEraserOn = anchorToggle.isChecked();
            });
        }
        // Arrow mode is set here without applyMode, so no button is recoloured and no hint is
        // shown.
        viewMode = 1;
        viewId = R.id.btn_mode_arrow;
    }

    private int color(int res) {
        return ContextCompat.getColor(activity, res);
    }

    /** Selects the tool of the button with this id. */
    public void applyMode(int id) {
        // Ends an open erase stroke so the next record starts its own step.
        EditHistory.getInstance().endStroke();
        // An id missing from TOOLS leaves mode unchanged while every button is drawn unselected.
        for (int i = 0; i < TOOLS.length; i++) {
            TextView tool = activity.findViewById(TOOLS[i]);
            boolean on = TOOLS[i] == id;
            if (on) mode = i + 1;
            tool.setBackgroundColor(color(on ? yellowColorRes : blackColorRes));
            tool.setTextColor(on ? color(blackColorRes) : Color.WHITE);
        }
        viewId = id;
        viewMode = mode;
        activity.findViewById(R.id.ll_eraser).setVisibility(mode == 6 ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.btn_delete_selection).setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
        ((TextView) hintView).setText(HINTS[mode - 1]);
        hintView.setVisibility(View.VISIBLE);
        // Clearing also unflags every score in the session, so no selection survives a tool
        // change.
        clearSelection();
        // Before the project loads there is nothing to redraw.
        if (activity.projectLoaded) activity.renderEdits();
    }

    /** The speed bar shows only while playing. */
    public void updatePlayState(boolean play) {
        speedBar.setVisibility(play ? View.VISIBLE : View.GONE);
    }

    public void setEditingEnabled(boolean enabled) {
        for (int id : TOOLS) activity.findViewById(id).setEnabled(enabled);
        Project project = activity.pendingProject;
        if (enabled && project != null && project.originalImage != null) {
            int w = project.originalImage.getWidth(), h = project.originalImage.getHeight();
            // Sizes scale with the longer side measured against 1080: a 4320x2160 picture gives
            // unit 4, so brush 160, spacing 240, stroke 16 and blur radius 32.
            float unit = Math.max(w, h) / 1080f;
            baseStrokeWidth = 4f * unit;
            brushSize = 40f * unit;
            pointSpacing = 60f * unit;
            maskLayer.radius = 8f * unit;
            // The blur cache is keyed by zoom only, so it is dropped to pick up the new radius.
            maskLayer.blur = null;
            // A blank mask at picture size replaces any earlier one.
            setMaskBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        } else if (!enabled) {
            maskLayer.bitmap = null;
        }
    }

    public void setMaskBitmap(Bitmap bitmap) {
        // Drawing through a Canvas needs a mutable bitmap, so an immutable one is copied; a
        // mutable one is used as it is and shared.
        maskLayer.bitmap = bitmap == null || bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        EditHistory.getInstance().currentMask = maskLayer.bitmap;
    }

    private boolean newStroke() {
        // The stroke is new only when snapshotBitmap is a different object than at the previous
        // call; repeated calls with the same snapshot extend one stroke.
        boolean first = activity.snapshotBitmap != strokeRef;
        strokeRef = activity.snapshotBitmap;
        return first;
    }

    public void paintMask(float x, float y, float zoom) {
        // The blur shrinks in bitmap pixels as zoom grows, so the brush edge keeps its size on
        // screen.
        brush.setMaskFilter(maskLayer.blurFilter(zoom));
        stroke(brush, newStroke(), x, y, zoom);
    }

    public void eraseMask(float x, float y, float zoom) {
        boolean first = newStroke();
        // Opening the history stroke on the first point lets the scores erased along the stroke
        // and the mask change share one step.
        if (first) EditHistory.getInstance().beginStroke();
        // With the mask toggle off nothing is drawn, but the cursor still follows the finger.
        if (maskEraserOn) stroke(eraser, first, x, y, zoom);
        cursorX = x;
        cursorY = y;
    }

    private void stroke(Paint paint, boolean first, float x, float y, float zoom) {
        cursorX = x;
        cursorY = y;
        if (maskLayer.bitmap == null) return;
        // brushSize acts as a radius in screen units: 40 at zoom 2 gives a 40 px wide line on the
        // mask.
        paint.setStrokeWidth(2 * brushSize / zoom);
        Canvas canvas = new Canvas(maskLayer.bitmap);
        // A first point draws a round dot; later points join from the last point, so fast moves
        // leave no gaps.
        if (first) canvas.drawPoint(x, y, paint);
        else canvas.drawLine(lastX, lastY, x, y, paint);
        lastX = x;
        lastY = y;
    }

    public void clearSelection() {
        selectionStart = selectionEnd = null;
        selectionVisible = false;
        // Scores are unflagged only while a session instance exists.
        if (RenderSession.instance != null) {
            for (Score s : RenderSession.instance.scoreStore.scores) s.selected = false;
        }
    }

    /** Removes the selected scores as one undoable step. */
    public void deleteSelection() {
        RenderSession session = activity.renderSession;
        if (session == null || !activity.projectLoaded || playing) return;
        // Collected before clearSelection, which clears the selected flags this loop reads.
        List<Score> selected = new ArrayList<>();
        for (Score s : session.scoreStore.scores) {
            if (s.selected) selected.add(s);
        }
        if (selected.isEmpty()) return;
        clearSelection();
        // The scores are removed from both the project and the session's store, and the store is
        // rebuilt, so the two agree before rendering.
        activity.project.removeScores(selected);
        session.scoreStore.scores.removeAll(selected);
        session.scoreStore.rebuild();
        // Recorded with added false as one step, which joins an erase stroke if one is open.
        EditHistory.getInstance().recordScores(selected, false);
        activity.renderEdits();
        if (activity.listener != null) activity.listener.onDiscard();
    }

    /** Ends playback if it runs, then saves the project when it changed. */
    public void stopPlayback() {
        if (playing) {
            playing = false;
            updatePlayState(false);
            // Switches the icon to pauseDrawable and starts it, only when that drawable is not
            // already shown.
            if (activity.playIcon.getDrawable() != activity.pauseDrawable && activity.pauseDrawable != null) {
                activity.playIcon.setImageDrawable(activity.pauseDrawable);
                activity.pauseDrawable.start();
            }
            if (playbackListener != null) playbackListener.onPlaybackStopped();
        }
        // Runs whether or not playback was running.
        Project project = activity.project;
        if (project != null && project.modified) project.setModified(false);
    }

    public void stop() {
        stopPlayback();
    }

    /** Ends playback and drops the transient overlays: selection, cursor, anchor preview, magnifier. */
    public void reset() {
        stopPlayback();
        clearSelection();
        cursorVisible = false;
        if (activity.renderSession != null) activity.renderSession.previewScore = null;
        if (activity.magnifierView != null) activity.magnifierView.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs setup to have run, since the toggles come from it. Setting the toggles fires their
     * listeners, which restore mask erasing on and arrow and anchor erasing off.
     */
    public void resetTools() {
        reset();
        maskToggle.setChecked(true);
        arrowToggle.setChecked(false);
        anchorToggle.setChecked(false);
        applyMode(R.id.btn_mode_arrow);
    }
}
