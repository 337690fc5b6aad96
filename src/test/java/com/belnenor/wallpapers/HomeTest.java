/*
 * Tests the home screen and the screens it starts, building HomeActivity from the launcher intent
 * or from deep-link intents and following the intents it records. Helpers idle the main looper for
 * a second after each step so that posted work runs. Other helpers read tab markers, send fake
 * swipes and set remote config defaults. configDefaults puts the bundled XML defaults back after
 * every test, and update dialogs are found through ShadowDialog.
 */
package com.belnenor.wallpapers;

import static org.junit.Assert.*;
import static com.belnenor.wallpapers.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.belnenor.wallpapers.intro.IntroActivity;
import com.belnenor.wallpapers.models.UserModel;
import com.belnenor.wallpapers.ui.activities.*;
import com.belnenor.wallpapers.ui.views.slidingrootnav.SlidingRootNavLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.time.Duration;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import unnamed.PrefsStore;
import unnamed.RemoteConfig;

/** The home screen and what it starts, run from the launcher intent and from deep links. */
public class HomeTest extends AppTest {
    static final String CREATION = LivePhotoCreationActivity.class.getName();

    /**
     * Runs the main-looper tasks due within the next second, delayed ones included.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }
    static Intent link(String path) { return new Intent(Intent.ACTION_VIEW, Uri.parse("livewallpapers://open" + path)); }

    static ActivityController<HomeActivity> start(Intent i) {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, i).setup(); idle();
        return c;
    }

    static HomeActivity home() {
        // A launcher intent, so home starts as it would from its icon.
        return start(Intent.makeMainActivity(new ComponentName("com.belnenor.wallpapers", HomeActivity.class.getName()))).get();
    }

    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }
    /**
     * Returns null when nothing was started, so a test can assert that a link started no activity.
     */
    static String started(Activity a) { Intent i = next(a); return i == null ? null : i.getComponent().getClassName(); }

    static Activity follow(Intent i) throws Exception {
        // Builds whichever activity the intent names, turning a recorded start into a live screen.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    static DialogFragment login(HomeActivity h) { return (DialogFragment) h.getSupportFragmentManager().findFragmentByTag("LoginDialog"); }
    static void click(Activity a, int id) { a.findViewById(id).performClick(); }
    static View tab(Activity h, int i) { return ((TabLayout) h.findViewById(main_tab_layout)).getTabAt(i).getCustomView(); }

    static boolean marked(Activity h, int i) {
        View v = tab(h, i);
        // A tab counts as selected only when its underline is visible and its title is bold.
        return v.findViewById(underline).getVisibility() == View.VISIBLE && ((TextView) v.findViewById(text)).getTypeface().isBold();
    }

    static void swipe(View v) {
        // Sends a horizontal drag at y 300 from x 5 to 285 in 40-px steps: down at 5, up at 285
        // (the only step past 250) and moves in between.
        for (int x = 5; x < 290; x += 40) v.dispatchTouchEvent(MotionEvent.obtain(0, x, x == 5 ? 0 : x > 250 ? 1 : 2, x, 300, 0));
        idle();
    }

    static void config(Integer xml, long latest, long supported) throws Exception {
        FirebaseRemoteConfig rc = RemoteConfig.getInstance().config;
        Map<String, Object> m = new HashMap<>();
        m.put("latest_version", latest);
        m.put("last_supported_version", supported);
        if (xml == null) rc.setDefaultsAsync(m); else rc.setDefaultsAsync(xml);
        // setDefaultsAsync completes later, so this polls up to 300 times every 10 ms, idling each
        // time, until both versions read back.
        for (int i = 0; i < 300 && (rc.getLong("latest_version") != latest || rc.getLong("last_supported_version") != supported); i++) {
            Thread.sleep(10); idle();
        }
    }

    /**
     * Returns null unless the latest dialog is still showing, so a dismissed update dialog counts
     * as absent.
     */
    static AlertDialog shown() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() ? (AlertDialog) d : null; }
    static void press(int button) { shown().getButton(button).performClick(); idle(); }
    static int canceled() { return PrefsStore.getPrefs().getInt("canceled_version", 0); }

    /**
     * Restores the bundled defaults, with latest version 28 and supported version 1.
     */
    @After
    public void configDefaults() throws Exception { config(R.xml.remote_config_defaults, 28, 1); }

    @Test
    public void homeShowsTabsAndSideMenu() {
        HomeActivity h = home();
        assertTrue(marked(h, 0));
        assertEquals(View.GONE, tab(h, 3).findViewById(divider).getVisibility());
        ((TabLayout) h.findViewById(main_tab_layout)).getTabAt(2).select(); idle();
        assertTrue(marked(h, 2) && !marked(h, 0));
        assertTrue(((SimpleDraweeView) h.findViewById(iv_profile)).getHierarchy().hasPlaceholderImage());
        SlidingRootNavLayout nav = h.findViewById(root);
        ViewGroup bar = h.findViewById(toolbar);
        // Clicks every image button in the toolbar, the menu toggle among them.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        idle();
        assertTrue(nav.getChildAt(0).isShown());
        // Back closes the open menu first instead of finishing the activity.
        h.onBackPressed(); idle();
        assertTrue(nav.isMenuClosed() && !h.isFinishing());
        swipe(nav);
        assertFalse(nav.isMenuClosed());
        // Closes the menu at once before disabling swipes, so the next swipe starts from a closed
        // menu.
        nav.changeMenuVisibility(true, 0f);
        nav.setSwipeDisabled(true);
        swipe(nav);
        assertTrue(nav.isMenuClosed());
        h.onBackPressed();
        assertTrue(h.isFinishing());
    }

    @Test
    public void updateDialogShowsForANewerVersionUntilCanceledUnlessForced() throws Exception {
        home();
        assertNull(shown());
        // Latest 31 brings the dialog up. Canceling stores 31, and the next start stays quiet.
        config(null, 31, 1);
        home();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(31, canceled());
        home();
        assertNull(shown());
        // A newer 32 shows the dialog again despite the stored 31. Back does not dismiss it and
        // leaves the stored value unchanged.
        config(null, 32, 1);
        HomeActivity h = home();
        shown().onBackPressed(); idle();
        assertNotNull(shown());
        assertEquals(31, canceled());
        assertFalse(h.isFinishing());
        // With supported version 29 the update is forced, and canceling finishes home instead of
        // recording a version.
        config(null, 32, 29);
        h = home();
        shown().onBackPressed();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(h.isFinishing());
        h = home();
        // Accepting starts the app's details page for a result; coming back canceled shows the
        // dialog again.
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult store = shadowOf(h).getNextStartedActivityForResult();
        assertEquals(1067, store.requestCode);
        assertTrue(store.intent.getDataString().endsWith("details?id=com.belnenor.wallpapers"));
        assertNull(shown());
        shadowOf(h).receiveResult(store.intent, Activity.RESULT_CANCELED, null); idle();
        assertNotNull(shown());
    }

    @Test
    public void deepLinkSelectsATabOrOpensCreation() throws Exception {
        // Path /2 selects tab 2, an out-of-range /4 falls back to tab 0, and an empty path starts
        // nothing.
        assertTrue(marked(start(link("/2")).get(), 2));
        assertTrue(marked(start(link("/4")).get(), 0));
        assertNull(started(start(link("")).get()));
        assertEquals(IntroActivity.class.getName(), started(start(link("/jobs_status")).get()));
        ActivityController<HomeActivity> c = start(link("/1"));
        // A link delivered to a running home through onNewIntent switches tabs as well.
        c.newIntent(link("/3")); idle();
        assertTrue(marked(c.get(), 3));
        PrefsStore.putBoolean("has_completed_intro", true);
        c.newIntent(link("/jobs_status"));
        assertEquals(CREATION, started(c.get()));
    }

    @Test
    public void menuOpensCommunitySettingsAndCreation() throws Exception {
        HomeActivity h = home();
        click(h, root_community);
        // Without the community app installed, the page opens as a web link. Once that app's
        // package is known, its own link is used. When no activity can handle the intent, a toast
        // is shown.
        assertEquals("https://www.facebook.com/livewallpapers", next(h).getDataString());
        shadowOf(h.getPackageManager()).addPackage("com.facebook.katana");
        click(h, root_community);
        assertEquals("fb://page/livewallpapers", next(h).getDataString());
        shadowOf(h.getApplication()).checkActivities(true);
        click(h, root_community);
        assertEquals(h.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        click(h, root_new_live_photo);
        // Creation opened from the menu asks for no entry animation, unlike the fab in the next
        // test.
        assertFalse(next(h).getBooleanExtra("show_animation", true));
        SlidingRootNavLayout nav = h.findViewById(root);
        nav.openMenu();
        click(h, root_settings); idle();
        assertTrue(nav.isMenuClosed());
        Activity s = follow(next(h));
        CompoundButton notes = s.findViewById(switch_notifications), ads = s.findViewById(switch_full_screen_ad);
        // Both switches start on, and each click writes false to its preference.
        assertTrue(notes.isChecked() && ads.isChecked());
        notes.performClick();
        ads.performClick();
        assertFalse(PrefsStore.getBoolean("sKey_notifications", true));
        assertFalse(PrefsStore.getBoolean("setting_key_full_screen_ad_enabled", true));
    }

    @Test
    public void fabOpensIntroUntilCompletedThenCreation() throws Exception {
        HomeActivity h = home();
        click(h, fab);
        Activity intro = follow(next(h));
        click(intro, btn_start);
        assertTrue(PrefsStore.getBoolean("has_completed_intro", false));
        assertEquals(CREATION, started(intro));
        assertTrue(intro.isFinishing());
        // With the intro done, the fab skips it and starts creation for a result with
        // show_animation set.
        click(h, fab);
        ShadowActivity.IntentForResult c = shadowOf(h).getNextStartedActivityForResult();
        assertEquals(CREATION, c.intent.getComponent().getClassName());
        assertTrue(c.intent.getBooleanExtra("show_animation", false));
        assertEquals(5, c.options.getInt("android:activity.animType")); // a scene transition
    }

    @Test
    public void signInRefreshesHomeAndCreation() throws Exception {
        HomeActivity h = home();
        click(h, root_new_live_photo);
        Activity creation = follow(next(h));
        TextView name = h.findViewById(tv_sign_in);
        // Tapping the name opens LoginDialog while nobody is signed in.
        name.performClick(); idle();
        View d = login(h).getView();
        EditText field = d.findViewById(et_name);
        View signIn = d.findViewById(btn_sign_in);
        // An empty name sets a field error and saves no user.
        signIn.performClick();
        assertNull(UserModel.obtain());
        assertNotNull(field.getError());
        field.setText("Ana");
        // A valid name saves a user with an id and updates the sign-in text both on home and on
        // the creation screen that is already open.
        signIn.performClick(); idle();
        assertEquals("Ana", UserModel.obtain().name);
        assertNotNull(UserModel.obtain().user_id);
        assertEquals("Ana", name.getText().toString());
        assertEquals("Ana", ((TextView) creation.findViewById(tv_sign_in)).getText().toString());
        assertNull(login(h));
        // Once a user is signed in, tapping the name no longer opens the dialog.
        name.performClick(); idle();
        assertNull(login(h));
    }
}
