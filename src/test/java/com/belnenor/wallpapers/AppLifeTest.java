/*
 * Tests App start-up and its process-level hooks under Robolectric, using the App and Koin set up
 * for each test. The crash tests refuse System.exit through a security manager, so the default
 * uncaught-exception handler can run through to its exit without ending the JVM. Reflection
 * helpers reach OneSignal internals and the lifecycle tag map. The last tests call the Koin view
 * model helpers from ExtensionsKt directly.
 */
package com.belnenor.wallpapers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ExtensionsKt.*;

import android.app.AlarmManager;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.lifecycle.*;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import com.belnenor.wallpapers.notification.OneSignalNotificationOverride;
import com.belnenor.wallpapers.ui.activities.*;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.motion.core.models.Project;
import com.onesignal.*;
import java.lang.reflect.AccessibleObject;
import java.security.Permission;
import java.util.*;
import kotlin.reflect.KClass;
import org.json.JSONObject;
import org.junit.Test;
import org.koin.androidx.viewmodel.ViewModelOwner;
import org.koin.core.Koin;
import org.koin.core.context.GlobalContext;
import org.koin.core.qualifier.StringQualifier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import unnamed.*;

/** App start, crash relaunch, push and Koin view models. */
public class AppLifeTest extends AppTest {
    private final App app = App.getInstance();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final Koin koin = GlobalContext.INSTANCE.get();
    /**
     * Kotlin class of ExportViewModel, the type key that the Koin helpers below take.
     */
    private final KClass<ExportViewModel> type = k(ExportViewModel.class);

    private static <T> KClass<T> k(Class<T> c) {
        return kotlin.jvm.JvmClassMappingKt.getKotlinClass(c);
    }

    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }

    @Test
    public void startsEverySdkOfflineWithNoExceptionLogged() {
        assertSame(app, AppContext.context);
        assertTrue(StorageUtils.creationsDir.isDirectory());
        FirebaseRemoteConfig config = RemoteConfig.getInstance().config;
        // No remote fetch happens, so each key must report the default source, which shows the
        // in-app defaults were set at start.
        for (String key : "latest_version last_supported_version facebook_page_id api_url logo_text short_url".split(" ")) {
            assertEquals(key, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT, config.getValue(key).getSource());
        }
        AnalyticsTracker.logScreen("Start", new HashMap<>());
        assertSame(app, koin.get(k(Context.class), null, null));
        for (Class<?> c : List.of(ApiService.class, DataRepository.class, TrendingViewModel.class, ExportViewModel.class)) {
            assertNotNull(koin.get(k(c), null, null));
        }
        if (WorkManagerImpl.getInstance() == null) { // Android, not Robolectric, creates it at start
            Robolectric.setupContentProvider(InitializationProvider.class, "com.belnenor.wallpapers.androidx-startup");
        }
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Any log entry carrying a throwable fails the test, and the entry's message is used as
        // the failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertNull(item.msg, item.throwable);
        }
    }

    private void crash() {
        // checkPermission allows everything because installing and removing a manager are checked
        // through it too; only exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException(); }
        });
        try {
            // The handler is expected to end in System.exit. The SecurityException from checkExit
            // shows it got that far and returns control to the test.
            assertThrows(SecurityException.class, () -> Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new RuntimeException("test crash")));
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void crashClosesActivitiesAndRelaunchesHomeWithTheMessage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        crash();
        assertTrue(home.isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The handler stores its crash time and sets the relaunch alarm for 200 ms after it.
        assertEquals(PrefsStore.getLong("crash_time", 0) + 200, alarm.triggerAtTime);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The pending intent carries the from_crash flag, which the relaunched HomeActivity turns
        // into the restart toast.
        assertTrue(intent.getBooleanExtra("from_crash", false));
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
        assertEquals(app.getString(R.string.app_restarted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relaunchOnlyOverAMinuteAfterTheLastCrash() {
        // Previous crashes 59 s and 61 s ago fall just inside and just outside one minute.
        PrefsStore.putLong("crash_time", System.currentTimeMillis() - 59_000);
        crash();
        assertNull(alarms.getNextScheduledAlarm());
        PrefsStore.putLong("crash_time", System.currentTimeMillis() - 61_000);
        crash();
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void oneSignalSubscriptionIdLandsInPreferences() throws Exception {
        // Reflection reaches OneSignal's private subscription state, so a user id change can be
        // fired without a server.
        Object state = open(OneSignal.class.getDeclaredMethod("getCurrentSubscriptionState", Context.class)).invoke(null, app);
        String id = UUID.randomUUID().toString();
        open(OSSubscriptionState.class.getDeclaredMethod("setUserId", String.class)).invoke(state, id);
        ShadowLooper.idleMainLooper();
        assertEquals(id, PrefsStore.getString("one_signal_id", null));
        app.onOSSubscriptionChanged(new OSSubscriptionStateChanges(null, null));
        assertNull(PrefsStore.getString("one_signal_id", null));
    }

    @Test
    public void receivedNotificationReachesTheManifestHandler() throws Exception {
        // OneSignal keeps the manifest-declared handler in a static field; the cast checks that it
        // is the app's override.
        OneSignalNotificationOverride handler = (OneSignalNotificationOverride) open(OneSignal.class.getDeclaredField("remoteNotificationReceivedHandler")).get(null);
        // The a object inside custom becomes the notification's additional data, which is checked
        // at the end as k mapping to v.
        JSONObject payload = new JSONObject().put("custom", "{\"i\":\"n1\",\"a\":{\"k\":\"v\"}}");
        OSNotification notification = open(OSNotification.class.getDeclaredConstructor(List.class, JSONObject.class, int.class)).newInstance(null, payload, 7);
        OSNotificationReceivedEvent event = open(OSNotificationController.class.getDeclaredConstructor(Context.class, OSNotification.class,
                JSONObject.class, boolean.class, boolean.class, Long.class)).newInstance(app, notification, payload, false, false, 0L).getNotificationReceivedEvent();
        java.util.concurrent.CompletableFuture.runAsync(() -> handler.remoteNotificationReceived(app, event)).get(); // off the main thread, as OneSignal
        // isComplete shows that the handler completed the event.
        assertTrue(event.toJSONObject().getBoolean("isComplete"));
        // Reading the event's JSON back through the app's own model checks that the additional
        // data survives both mappings.
        NotificationModel model = (NotificationModel) CreationFileUtils.fromJson(event.toJSONObject().toString(), NotificationModel.class);
        assertEquals("v", model.notification.additionalData.get("k").getAsString());
    }

    @Test
    public void exportScreenResolvesItsViewModel() throws Exception {
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Project project = new Project("vm", image);
        CreationFileUtils.saveBitmap(image, "vm", "image.png");
        project.save(true);
        LivePhotoExportActivity export = Robolectric.buildActivity(LivePhotoExportActivity.class,
                new Intent().putExtra("PROJECT", project)).setup().get();
        // The activity's lazy view model must be the same instance a plain ViewModelProvider finds
        // in its store.
        assertSame(export.viewModel.getValue(), new ViewModelProvider(export).get(ExportViewModel.class));
    }

    /**
     * A view model made by the saved-state factory carries this tag, so its presence shows which
     * factory was used.
     */
    private static boolean stateful(ViewModel vm) throws Exception {
        return open(ViewModel.class.getDeclaredMethod("getTag", String.class)).invoke(vm, "androidx.lifecycle.savedstate.vm.tag") != null;
    }

    @Test
    public void stateFactoryOnlyWithRegistryAndStateQualifierIsStoreKey() throws Exception {
        ComponentActivity a = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        ViewModelStoreFactory owner = new ViewModelStoreFactory(a);
        // No state bundle gives the plain factory, a bundle with this owner gives the saved-state
        // one, and a bundle with an owner whose registry is null gives the plain one again.
        assertFalse(stateful(getViewModel(koin, null, null, owner, type, null)));
        // Clearing the store makes the next call create a view model rather than return the cached
        // one.
        a.getViewModelStore().clear();
        assertTrue(stateful(getViewModel(koin, null, Bundle::new, owner, type, null)));
        a.getViewModelStore().clear();
        assertFalse(stateful(getViewModel(koin, null, Bundle::new, () -> new ViewModelOwner(a.getViewModelStore(), null), type, null)));
        // A view model stored under key q by a plain provider is what Koin returns for qualifier
        // q, so the qualifier value serves as the store key.
        ExportViewModel kept = new ViewModelProvider(a, new ViewModelProvider.NewInstanceFactory()).get("q", ExportViewModel.class);
        assertSame(kept, getViewModel(koin, new StringQualifier("q"), null, owner, type, null));
    }

    @Test
    public void qualifiedNameAndPropertyRange() {
        // The qualifier value is joined to the class name with ::, and without a qualifier the
        // bare class name is used.
        assertEquals("unnamed.ExportViewModel::q", getQualifiedName(type, new StringQualifier("q")));
        assertEquals("unnamed.ExportViewModel", getQualifiedName(type, null));
        String key = "issue3";
        // While unset, the property falls back to 7; 10 is accepted as the inclusive upper bound.
        assertEquals(7, getLongProperty(key, 7, 1, 10));
        System.setProperty(key, "10");
        assertEquals(10, getIntProperty(key, 7, 1, 10));
        // A value below the range, a value above it and a non-numeric value all throw
        // IllegalStateException.
        for (String bad : new String[]{"0", "11", "x"}) {
            System.setProperty(key, bad);
            assertThrows(bad, IllegalStateException.class, () -> getLongProperty(key, 7, 1, 10));
        }
        // Clearing the property keeps it from reaching other tests in the same JVM.
        System.clearProperty(key);
    }
}
