/*
 * Checks the saved-projects grid and its round trip with the editor. save writes a project
 * straight to storage and registers its id under all_projects. addUnreadableKeys adds one key
 * whose value is not JSON and one with no stored value, and the grid must skip both. Cells are
 * told apart by the colour of their thumbnail, since the tests do not fix their order. The last
 * test covers CreateActivity closing when no user is saved.
 */
package com.belnenor.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenor.wallpapers.models.UserModel;
import com.belnenor.wallpapers.ui.activities.CreateActivity;
import com.belnenor.wallpapers.ui.activities.LivePhotoCreationActivity;
import com.belnenor.wallpapers.ui.activities.MyLivePhotosActivity;
import com.motion.core.models.Project;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

import unnamed.CreationFileUtils;
import unnamed.PrefsStore;

/** Issue 10: My live photos lists the saved projects and hands the tapped one to the editor; CreateActivity's user check. */
public class MyLivePhotosTest extends AppTest {
    /**
     * A 40x30 image in a single colour, so the top-left pixel of a cell's thumbnail tells which
     * project that cell holds.
     */
    private static void save(long id, int color) throws Exception {
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        Project project = new Project("p" + id, image);
        project.id = id;
        // The image file goes under the project's saveName before the project record itself is
        // stored.
        CreationFileUtils.saveBitmap(image, project.saveName, "image.png");
        project.save(true);
        PrefsStore.addValue("all_projects", String.valueOf(id));
    }

    private static void addUnreadableKeys() {
        // "broken" holds a value that is not valid JSON; "missing" is listed in all_projects but
        // has nothing stored.
        PrefsStore.putString("broken", "{not json");
        PrefsStore.addValue("all_projects", "broken");
        PrefsStore.addValue("all_projects", "missing");
    }

    private static int color(View cell) {
        // Assumes the cell is itself an ImageView holding a BitmapDrawable; pixel (0, 0) carries
        // the fill colour.
        return ((BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static MyLivePhotosActivity open(Intent intent) {
        return Robolectric.buildActivity(MyLivePhotosActivity.class, intent).setup().get();
    }

    @Test
    public void gridShowsTheSavedProjectsThumbnailsAndSkipsUnreadableKeys() throws Exception {
        save(1, Color.RED);
        save(2, Color.BLUE);
        addUnreadableKeys();
        MyLivePhotosActivity photos = open(new Intent());
        RecyclerView grid = photos.findViewById(R.id.recyclerView_creation);
        // Four ids are listed in all_projects and two are readable, so the grid has two cells.
        assertEquals(2, grid.getChildCount());
        // Compared as sets, so the check does not depend on cell order.
        assertEquals(new HashSet<>(Arrays.asList(Color.RED, Color.BLUE)),
                new HashSet<>(Arrays.asList(color(grid.getChildAt(0)), color(grid.getChildAt(1)))));
        assertFalse(photos.findViewById(R.id.root_empty).isShown());
    }

    @Test
    public void tappedProjectOpensInTheEditorThatAskedForIt() throws Exception {
        save(1, Color.RED);
        save(2, Color.BLUE);
        LivePhotoCreationActivity editor = Robolectric.buildActivity(LivePhotoCreationActivity.class).setup().get();
        editor.findViewById(R.id.drawer_item_my_livep_hotos).performClick();
        // Started for result with request code 1; the same intent opens the list, so the list
        // answers that request.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        MyLivePhotosActivity photos = open(request.intent);
        RecyclerView grid = photos.findViewById(R.id.recyclerView_creation);
        View cell = grid.getChildAt(1);
        // Reads which project the second cell shows before tapping it, since the order is not
        // fixed.
        long id = color(cell) == Color.RED ? 1 : 2;
        cell.performClick();
        assertTrue(photos.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(photos).getResultCode());
        // Passes the list's result intent to the editor; the project loads asynchronously, hence
        // the wait.
        Shadows.shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(photos).getResultIntent());
        TestSupport.waitFor(() -> editor.projectLoaded);
        assertEquals(id, editor.project.id);
    }

    @Test
    public void emptyPlaceholderWhenNoSavedProjectCanBeRead() {
        addUnreadableKeys();
        MyLivePhotosActivity photos = open(new Intent());
        assertTrue(photos.findViewById(R.id.root_empty).isShown());
        // With nothing readable, the grid gets no adapter at all rather than an empty one.
        assertNull(((RecyclerView) photos.findViewById(R.id.recyclerView_creation)).getAdapter());
    }

    @Test
    public void createActivityClosesAtOnceWithoutASignedInUser() {
        // With no UserModel stored, the activity finishes during setup; saving an empty UserModel
        // is enough to keep it open.
        assertTrue(Robolectric.buildActivity(CreateActivity.class).setup().get().isFinishing());
        UserModel.save(new UserModel());
        assertFalse(Robolectric.buildActivity(CreateActivity.class).setup().get().isFinishing());
    }
}
