/*
 * Sets up process-wide services when the application starts: OneSignal push subscription,
 * Firebase, a Koin dependency container, Mobile Ads and the Fresco image pipeline. It then
 * registers itself for activity lifecycle callbacks and installs a default uncaught-exception
 * handler. The lifecycle callbacks keep a set of live activities, and the crash handler reads that
 * set to finish every open screen before the process exits. A crash timestamp kept in PrefsStore
 * decides what happens next: a crash within a minute of the previous one just exits, while an
 * isolated crash schedules HomeActivity to reopen with a from_crash flag.
 */
package com.belnenor.wallpapers

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belnenor.wallpapers.ui.activities.HomeActivity
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import unnamed.AppContext
import unnamed.IdRegistry
import unnamed.PrefsStore
import unnamed.StorageUtils
import unnamed.appModule
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import org.koin.core.logger.Level
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import org.koin.core.context.startKoin
import unnamed.measureTimeMillis
import unnamed.module
import androidx.multidex.MultiDexApplication

class App : MultiDexApplication(), Application.ActivityLifecycleCallbacks, OSSubscriptionObserver {
    /**
     * Holds activities that have been created and not yet destroyed, so exceptionHandler can
     * finish them.
     */
    private val activities = HashSet<Activity>()

    companion object {
        // Assigned at the start of onCreate, so reading it before Application.onCreate throws
        // UninitializedPropertyAccessException.
        @JvmStatic lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this;
        StorageUtils.init()
        AppContext.init(this)

        // Any exception from OneSignal setup is swallowed, so the remaining initialization still
        // runs.
        try {
            OneSignal.initWithContext(this)
            OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID"); // put onesignal app id here

            // From here on, onOSSubscriptionChanged stores the push user id.
            OneSignal.addSubscriptionObserver(this)
        } catch (e: Exception) {}

        FirebaseApp.initializeApp(this)

        // declares the Android context and loads the app module
        startKoin {
            // Context and Application are registered as singletons before appModule is loaded, so
            // appModule definitions can resolve them. Load time and a definition count are logged
            // only when INFO logging is enabled; otherwise the modules are loaded without timing.
            val level = Level.INFO
            if (koin.logger.isAt(level)) {
                koin.logger.log(level, "[init] declare Android Context")
            }
            koin.loadModules(listOf(module { single<Context> { this@App }; single<Application> { this@App } }))
            val modules = listOf(appModule)
            if (koin.logger.isAt(level)) {
                val duration = measureTimeMillis { koin.loadModules(modules) }
                // Sums definitions across all scope definitions, so scopes holding 5 and 3
                // definitions log "loaded 8 definitions".
                val count = koin.scopeRegistry.scopeDefinitions.values.map { it.definitions.size }.sum()
                koin.logger.log(level, "loaded $count definitions - $duration ms")
            } else {
                koin.loadModules(modules)
            }
        }

        IdRegistry.register("135AA3B8FE5683864B07E8919AC8657F")
        MobileAds.initialize(this)

        val configBuilder = ImagePipelineConfig.newBuilder(this)
        configBuilder.setDownsampleEnabled(true)
        configBuilder.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY) // Java buffers: no native library needed
        Fresco.initialize(this, configBuilder.build())

        registerActivityLifecycleCallbacks(this)
        // Replaces the default handler for every thread, so an uncaught exception on any thread
        // reaches exceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
        // Stores null when either stateChanges or its target state is null.
        PrefsStore.putString("one_signal_id", stateChanges?.to?.userId)
    }

    val exceptionHandler = Thread.UncaughtExceptionHandler { _, e ->
        var homeActivity: Activity? = null

        // Finishes each tracked activity that is not already finishing and remembers a
        // HomeActivity, whose finishAffinity also closes the activities below it in its task.
        for (a in activities) {
            if (a is HomeActivity) {
                homeActivity = a
            }

            if (!a.isFinishing)
                a.finish()
        }

        if (homeActivity != null) {
            homeActivity.finishAffinity()
        }

        e.printStackTrace()

        // crash_time is overwritten only after the previous value is read. On a first crash the
        // stored value defaults to 0, so the gap is large and the restart path runs. With a crash
        // at 10:00:00 and another at 10:00:30, the gap is 30000 ms, under 60000, so the process
        // exits without scheduling a restart.
        val current = System.currentTimeMillis()
        val last = PrefsStore.getLong("crash_time", 0L)
        PrefsStore.putLong("crash_time" , current)

        // app is crashing immediately.
        if (current - last < TimeUnit.MINUTES.toMillis(1)) {
            exitProcess(2)
        } else {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("from_crash", true)
            val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The RTC alarm fires 200 ms after the crash time. The process exits right after
            // scheduling it, so the alarm opens HomeActivity in a fresh process, where the
            // from_crash extra triggers a restart message.
            alarmMgr.set(AlarmManager.RTC, current + 200, pending)
            exitProcess(2)
        }
    }
}
