/*
 * Drives the trending tab and the preview screen against the local API server. Tests build
 * HomeActivity, wait for the first fragment's grid to fill, then tap items and follow the recorded
 * intents into PreviewActivity. The ad tests compare interstitial load requests before and after.
 * The tall screen qualifier lets the grid lay out all four wallpapers as children, which the index
 * lookups rely on.
 */
package com.belnenor.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belnenor.wallpapers.models.VWModel;
import com.belnenor.wallpapers.models.VWModelContainer;
import com.belnenor.wallpapers.ui.activities.HomeActivity;
import com.belnenor.wallpapers.ui.activities.PreviewActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PrefsStore;
import unnamed.WallpaperComparator;

/** Issues 5 and 6: the trending feed over the API stand-in, and the preview a tap opens. */
@Config(qualifiers = "h1200dp")
public class FeedTest extends AppTest {
    private HomeActivity home;

    private RecyclerView trendingGrid() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first fragment is the trending tab; requireView throws unless its view already
        // exists.
        return home.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.feed_list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static PreviewActivity preview(Intent intent) {
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    @Test
    public void trendingTabShowsTheStandInsWallpapersWithPicturesInComparatorOrder() {
        RecyclerView grid = trendingGrid();
        // Loading is asynchronous, so names are read only after the grid shows its pictures.
        TestSupport.waitFor(() -> TestSupport.picturesShown(grid));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) names.add(text(grid.getChildAt(i), R.id.wallpaper_name));
        assertEquals(Arrays.asList("Ocean Waves", "city rain", "Northern Lights", "Desert Wind"), names);
    }

    @Test
    public void failingServerShowsTheErrorAndItsRetryFetchesAgain() throws Exception {
        // The file sits in a new empty directory and does not exist yet, so the server fails
        // requests until the fixture is copied in.
        Path data = Files.createTempDirectory("api").resolve("trending.json");
        api.stop(0);
        // The server is replaced in the same field, so the shared @After step stops this new one.
        api = TestSupport.apiStub(data);
        RecyclerView grid = trendingGrid();
        View error = home.findViewById(R.id.feed_error);
        TestSupport.waitFor(error::isShown);
        assertEquals(0, grid.getChildCount());
        Files.copy(TestSupport.TRENDING, data);
        home.findViewById(R.id.feed_retry).performClick();
        TestSupport.waitFor(() -> grid.getChildCount() == 4);
        assertFalse(error.isShown());
    }

    @Test
    public void comparatorPutsMostDownloadsFirstThenNamesIgnoringCaseAndNamelessLast() {
        // Gson reads the single quotes leniently, and the model without a name keeps a null name.
        VWModel[] models = new Gson().fromJson("[{'name':'b','downloads':5},{'downloads':5},{'name':'A','downloads':5},"
                + "{'name':'z','downloads':9}]", VWModel[].class);
        Arrays.sort(models, new WallpaperComparator());
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) names[i] = models[i].getName();
        // With 9 downloads, z comes first. Among the 5s, A sorts before b ignoring case, and the
        // nameless model comes last.
        assertArrayEquals(new String[]{"z", "A", "b", null}, names);
    }

    @Test
    public void tapOpensThePreviewAtThatWallpaperAmongTheOthersAndEveryFourthAsksForAnAd() {
        RecyclerView grid = trendingGrid();
        TestSupport.waitFor(() -> grid.getChildCount() == 4);
        int ads = InterstitialAd.loadRequests.get();
        for (int i = 1; i <= 4; i++) {
            grid.getChildAt(2).performClick();
            PreviewActivity preview = preview(Shadows.shadowOf(home).getNextStartedActivity());
            // i / 4 is 0 for the first three taps and 1 on the fourth, so only the fourth opening
            // requests an interstitial.
            assertEquals(ads + i / 4, InterstitialAd.loadRequests.get());
            if (i > 1) continue;
            assertEquals(View.GONE, preview.findViewById(R.id.ad_layout).getVisibility());
            ViewPager pager = preview.findViewById(R.id.preview_view_pager);
            // Child 2 was tapped, so the pager holds all four wallpapers and starts at index 2.
            assertEquals(4, pager.getAdapter().getCount());
            assertEquals(2, pager.getCurrentItem());
            View page = preview.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.preview_view_pager + ":2").requireView();
            assertEquals("Northern Lights", text(page, R.id.preview_name));
            SimpleDraweeView picture = page.findViewById(R.id.preview_image);
            TestSupport.waitFor(() -> picture.getHierarchy().hasImage());
            preview.findViewById(R.id.btn_back).performClick();
            assertTrue(preview.isFinishing());
        }
        // The counter reads 0 after the fourth opening, so the count restarts once an ad is
        // requested.
        assertEquals(0, PrefsStore.getPrefs().getInt("is_fp_ad_time", -1));
    }

    @Test
    public void previewClosesAtOnceOnAMissingOrEmptyList() {
        assertTrue(preview(new Intent()).isFinishing());
        assertTrue(preview(new Intent().putParcelableArrayListExtra("vw_list", new ArrayList<>())).isFinishing());
    }

    @Test
    public void fullScreenAdSettingOffSkipsTheCounterAndTheAd() {
        PrefsStore.putBoolean("setting_key_full_screen_ad_enabled", false);
        ArrayList<VWModelContainer> list = new ArrayList<>();
        list.add(new VWModelContainer(new Gson().fromJson("{'name':'x'}", VWModel.class)));
        int ads = InterstitialAd.loadRequests.get();
        // With the setting off, four openings of a one-item list request no ad and never write the
        // counter, which therefore reads the -1 default.
        for (int i = 0; i < 4; i++) assertFalse(preview(new Intent().putParcelableArrayListExtra("vw_list", list)).isFinishing());
        assertEquals(ads, InterstitialAd.loadRequests.get());
        assertEquals(-1, PrefsStore.getPrefs().getInt("is_fp_ad_time", -1));
    }
}
