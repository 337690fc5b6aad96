/*
 * Exercises the live photo editor from start to finish: importing a shared image, the touch tools,
 * undo and redo, pinch zoom, reset, delete and the drawer actions. AsyncTask work is captured in
 * jobs instead of running. run() drains it one task at a time with the main looper idled in
 * between, so a test can inspect the editor while a task is still pending. touch and drag turn
 * image coordinates into touches on the view, two builds two-finger events, and state condenses
 * the project into a string that can be compared.
 */
package com.belnenor.wallpapers;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnenor.wallpapers.ui.activities.*;
import com.motion.core.models.Project;
import com.motion.core.models.Score;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.PrefsStore;
import unnamed.StorageUtils;
import unnamed.TooltipView;

public class LivePhotoEditorTest extends AppTest {
    /**
     * Filled by the AsyncTask executor override and drained in FIFO order by run().
     */
    private final List<Runnable> jobs = new ArrayList<>();
    private ActivityController<LivePhotoCreationActivity> ctl;
    private LivePhotoCreationActivity act;

    @Before
    public void queueTasks() {
        // Every AsyncTask execution now only appends its runnable here; nothing runs until run()
        // is called.
        ShadowPausedAsyncTask.overrideExecutor(jobs::add);
    }

    /**
     * Idles first so results already posted are delivered, then runs the tasks in queue order.
     * Idling after each task lets onPostExecute, and any task it queues, happen. The loop picks
     * those up too, so it returns only when no task is left.
     */
    private void run() {
        idleMainLooper();
        while (!jobs.isEmpty()) {
            jobs.remove(0).run();
            idleMainLooper();
        }
    }

    private void open(Intent intent) {
        // Because setup() goes through resume, tasks queued by onCreate or onResume are still
        // waiting in jobs when this returns.
        act = (ctl = Robolectric.buildActivity(LivePhotoCreationActivity.class, intent).setup()).get();
    }

    /** Opens the editor on a shared 1200x600 blue PNG, then runs the import. */
    private void share(boolean animated) throws Exception {
        File f = new File(StorageUtils.creationsDir, "in.png");
        Bitmap b = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
                .putExtra("show_animation", animated));
    }

    private View v(int id) {
        return act.findViewById(id);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A touch at picture point (x, y), given to onTouch at its place in the view. */
    private void touch(int action, float x, float y) {
        float[] p = {x, y};
        // mapPoints applies the current image matrix, so callers give positions in the image's own
        // pixels whatever the zoom or fit.
        act.imageView.getImageMatrix().mapPoints(p);
        act.onTouch(act.imageView, obtain(0, 0, action, p[0], p[1], 0));
    }

    private void drag(int tool, float x0, float y0, float x1, float y1) {
        v(tool).performClick();
        touch(ACTION_DOWN, x0, y0);
        touch(ACTION_MOVE, x0, y0);
        touch(ACTION_MOVE, x1, y1);
        touch(ACTION_UP, x1, y1);
    }

    /** Scores, anchors, project mask alpha at (100, 70), scores drawn. */
    private String state() {
        // Format is "scores anchors maskAlpha rendered". After an arrow and an anchor it reads "2
        // 1 0 2": two scores, one of them an anchor, no mask at (100, 70), and two scores in the
        // render session. With no mask bitmap the alpha reads 0.
        Project p = act.project;
        int anchors = 0;
        for (Score s : p.scores) anchors += s.anchor ? 1 : 0;
        Bitmap m = p.maskBitmap;
        return p.scores.size() + " " + anchors + " " + (m == null ? 0 : Color.alpha(m.getPixel(100, 70)))
                + " " + act.renderSession.scoreStore.scores.size();
    }

    @Test
    public void sharedImageBecomesAProjectWhileTheLoadingDialogShows() throws Exception {
        share(false);
        // Before run() the import task is only queued, so the loading dialog is still attached.
        assertTrue(dialog("loading").isAdded());
        run();
        assertNull(dialog("loading"));
        long id = act.project.id;
        Project saved = Project.findById(id);
        // The stored image is 1080 wide, while originalImage keeps the shared file's 1200.
        assertEquals(1080, saved.image.getWidth());
        assertEquals(1200, act.project.originalImage.getWidth());
        assertTrue(PrefsStore.getPrefs().getStringSet("all_projects", null).contains("" + id));
        assertTrue(new File(StorageUtils.creationsDir, saved.saveName + "/image.png").exists());
        assertEquals(id, PrefsStore.getLong("last_opened_project_id", 0));
        assertEquals(View.VISIBLE, v(R.id.drawer_item_delete_project).getVisibility());

        File bad = new File(act.getCacheDir(), "bad.png");
        // An empty file, which cannot decode as an image.
        new FileOutputStream(bad).close();
        // Hands the empty file in as a RESULT_OK (-1) result for request code 1. The load happens
        // only after pause and resume and the queued task have run, and it then reports
        // load_image_fail as a toast.
        act.onActivityResult(1, -1, new Intent().setData(Uri.fromFile(bad)));
        ctl.pause().resume();
        run();
        assertEquals(act.getString(R.string.load_image_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchEditsChangeTheProjectAndUndoRedoWalkThem() throws Exception {
        share(false);
        run();
        List<String> states = new ArrayList<>(List.of(state()));
        // Arrow from (20, 20) to (80, 60) in image coordinates; its target comes out at x 80,
        // within 1 px.
        drag(R.id.btn_mode_arrow, 20, 20, 80, 60);
        Score arrow = act.project.scores.get(0);
        assertEquals(80, arrow.targetX, 1);
        states.add(state());
        drag(R.id.btn_mode_anchor, 150, 150, 150, 150);
        states.add(state());
        // A single path stroke adds two scores, taking the count from 2 to 4.
        drag(R.id.btn_mode_path, 300, 500, 700, 500);
        states.add(state());
        // A vertical mask stroke at x 100 from y 20 to 120 crosses (100, 70), the point state()
        // samples, so the alpha there becomes 255.
        drag(R.id.btn_mode_mask, 100, 20, 100, 120);
        states.add(state());
        int shown = act.resultBitmap.getPixel(100, 70);
        assertNotEquals(Color.BLUE, shown);
        assertNotEquals(Color.BLUE, act.resultBitmap.getPixel(50, 40));
        ((CheckBox) v(R.id.cb_erase_arrows)).setChecked(true);
        // With erase arrows checked, the eraser from (20, 20) to (100, 70) removes one score and
        // clears the mask at (100, 70): "4 1 255 4" becomes "3 1 0 3".
        drag(R.id.rl_btn_erase, 20, 20, 100, 70);
        states.add(state());
        assertEquals(List.of("0 0 0 0", "1 0 0 1", "2 1 0 2", "4 1 0 4", "4 1 255 4", "3 1 0 3"), states);
        // Five undos step back from states[5] through states[4] down to states[0], checking each
        // step; the redo loop then walks forward again.
        for (int i = 4; i >= 0; i--) {
            act.onUndoClick(null);
            assertEquals(states.get(i), state());
        }
        for (int i = 1; i <= 5; i++) {
            v(R.id.btn_redo).performClick();
            assertEquals(states.get(i), state());
        }
        // One undo leaves states[4]. The editor is then destroyed and reopened with an empty
        // intent, and it must restore the last opened project in that undone state with the same
        // rendered pixel.
        v(R.id.btn_undo).performClick();
        ctl.pause().stop().destroy();
        open(new Intent());
        run();
        assertEquals(states.get(4), state());
        assertEquals(shown, act.resultBitmap.getPixel(100, 70));
    }

    /** Two fingers on the view, d from its x 160 at y 150. */
    private void two(int action, float d) {
        PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
        PointerCoords[] pc = {new PointerCoords(), new PointerCoords()};
        // Only pointer 1's id is set; pointer 0 keeps the default id 0.
        pp[1].id = 1;
        // The fingers sit at 160 − d and 160 + d, so the gap between them is 2d.
        pc[0].x = 160 - d;
        pc[1].x = 160 + d;
        pc[0].y = pc[1].y = 150;
        // pointerCount 2, with x and y precision 1; this goes through the view's touch dispatch,
        // unlike touch(), which calls the activity's onTouch.
        act.imageView.dispatchTouchEvent(obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsRerendersAndDropsTheStrokeInProgress() throws Exception {
        share(false);
        run();
        v(R.id.btn_mode_mask).performClick();
        // Raw view point (120, 150), not mapped; in mask mode it paints the mask layer at (450,
        // 324).
        act.imageView.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 120, 150, 0));
        assertEquals(255, Color.alpha(act.editorState.maskLayer.bitmap.getPixel(450, 324)));
        // Pointer index 1 is packed into the action's index bits, making this the second finger
        // going down with a gap of 200.
        two(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100);
        // d runs 110, 130 … 290, so the gap grows from 220 to 580 against the starting 200.
        for (int d = 110; d < 300; d += 20) two(ACTION_MOVE, d);
        float zoom = act.imageView.getZoomScale();
        assertTrue(zoom > 1.5);
        // The magnifier runs at twice the zoom, capped at 8: a zoom of 3 gives 6, and a zoom of 5
        // gives 8.
        assertEquals(Math.min(2 * zoom, 8), act.magnifier.zoom, 0);
        // The stroke begun before the second finger is dropped, which leaves the mask layer empty
        // and no project mask.
        assertEquals(0, Color.alpha(act.editorState.maskLayer.bitmap.getPixel(450, 324)));
        assertNull(act.project.maskBitmap);
    }

    @Test
    public void touchesOnAnExistingScoreAndStrokesCutByASecondFingerLeaveNoStrayScores() throws Exception {
        share(false);
        run();
        drag(R.id.btn_mode_path, 300, 500, 700, 500);
        String before = state();
        int entries = act.editHistory.undoStack.size();
        // A zero-length path on the existing path's start, and an arrow dragged from that point,
        // both begin on an existing score and must add no undo entry.
        drag(R.id.btn_mode_path, 300, 500, 300, 500);
        drag(R.id.btn_mode_arrow, 300, 500, 400, 400);
        assertEquals(entries, act.editHistory.undoStack.size());
        v(R.id.btn_mode_path).performClick();
        // A path stroke from (100, 300) to (700, 300) is cut by a second finger before any
        // ACTION_UP and must leave the scores as they were.
        touch(ACTION_DOWN, 100, 300);
        touch(ACTION_MOVE, 700, 300);
        two(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100);
        assertEquals(before, state());
    }

    @Test
    public void resetKeepsTheProjectAndDeleteRemovesIt() throws Exception {
        share(false);
        run();
        Project project = act.project;
        // The reset is requested by local broadcast; it unloads the project from the screen but
        // leaves it in storage.
        LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("reset_creation_screen"));
        idleMainLooper();
        assertFalse(act.projectLoaded);
        assertNotNull(Project.findById(project.id));
        v(R.id.drawer_item_my_livep_hotos).performClick();
        Intent mine = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MyLivePhotosActivity.class.getName(), mine.getComponent().getClassName());
        // Returns the project id as a RESULT_OK answer to the request the drawer item started, as
        // the list screen would.
        shadowOf(act).receiveResult(mine, -1, new Intent().putExtra("project_id", project.id));
        run();
        assertTrue(act.projectLoaded);
        v(R.id.drawer_item_delete_project).performClick();
        idleMainLooper();
        // Pressing btn_right in UniversalDialog confirms the delete: afterward the project is gone
        // from storage, from all_projects and from disk.
        dialog("UniversalDialog").getView().findViewById(R.id.btn_right).performClick();
        assertNull(Project.load(project.id));
        assertFalse(PrefsStore.getPrefs().getStringSet("all_projects", null).contains("" + project.id));
        assertFalse(new File(StorageUtils.creationsDir, project.saveName).exists());
        assertEquals(View.GONE, v(R.id.drawer_item_delete_project).getVisibility());
        // Reopening with no project to restore shows the create panel.
        open(new Intent());
        run();
        assertFalse(act.projectLoaded);
        assertEquals(View.VISIBLE, v(R.id.rl_create).getVisibility());
    }

    @Test
    public void drawerItemsAndListenerHandlersAreReached() throws Exception {
        // share(true) is the one case here that opens the editor with show_animation set.
        share(true);
        run();
        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        int views = decor.getChildCount();
        // Each of two rounds draws an arrow, selects it with a box from (10, 10) to (40, 40) and
        // deletes it. After both rounds no score remains, and exactly one TooltipView has been
        // added to the decor.
        for (int i = 0; i < 2; i++) {
            drag(R.id.btn_mode_arrow, 20, 20, 80, 60);
            drag(R.id.btn_mode_select, 10, 10, 40, 40);
            v(R.id.btn_delete_selection).performClick();
        }
        assertTrue(act.project.scores.isEmpty());
        assertEquals(views + 1, decor.getChildCount());
        assertTrue(decor.getChildAt(views) instanceof TooltipView);
        v(R.id.drawer_item_old_creation).performClick();
        assertEquals(CreateActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        v(R.id.drawer_item_new_live_photo).performClick();
        // In this environment, starting a new live photo ends in the no_gallery_app toast.
        assertEquals(act.getString(R.string.no_gallery_app), ShadowToast.getTextOfLatestToast());
        v(R.id.drawer_item_tutorial).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(act).getNextStartedActivity().getAction());
        v(R.id.tv_sign_in).performClick();
        idleMainLooper();
        assertNotNull(dialog("LoginDialogInner"));
        act.getDrawerLayout().openMenu();
        // The first back closes the open drawer menu. The second must not finish the activity, and
        // it leaves the add button fully opaque and the drawer layout at alpha 0.
        act.onBackPressed();
        assertTrue(act.getDrawerLayout().isMenuHidden());
        act.onBackPressed();
        assertEquals(1f, act.getFabAdd().getAlpha(), 0);
        assertEquals(0f, act.getDrawerLayout().getAlpha(), 0);
        assertFalse(act.isFinishing());
    }
}
