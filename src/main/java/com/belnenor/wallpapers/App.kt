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
import unnamed.IdRegistry
import unnamed.PrefsStore
import unnamed.StorageUtils
import unnamed.appModule
import unnamed.bd0
import unnamed.f68
import unnamed.gg8
import unnamed.kh8
import unnamed.n58
import unnamed.ng8
import unnamed.o27
import unnamed.o40
import unnamed.o60
import unnamed.og8
import unnamed.pg8
import unnamed.s98
import unnamed.sg
import unnamed.x38

/**
 * Also receives every activity lifecycle event and OneSignal subscription changes, which it
 * records in PrefsStore.
 */
class App : sg(), Application.ActivityLifecycleCallbacks, OSSubscriptionObserver {
    /**
     * Holds each activity from creation until destruction, so the crash handler can finish all of
     * them before the process exits.
     */
    private val activities = HashSet<Activity>()

    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so that code run later in startup can already reach App.instance.
        instance = this;
        StorageUtils.init()
        o27.e(this)

        // Any exception from OneSignal setup is dropped, so push registration cannot stop app
        // startup.
        try {
            OneSignal.initWithContext(this)
            OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID"); // put onesignal app id here

            OneSignal.addSubscriptionObserver(this)
        } catch (e: Exception) {}

        o40.W(this)

        // declares the Android context and loads the app module
        o40.h0(null, object : f68(1), n58 {
            override fun a(o: Any?): Any? {
                val koinApp = o as og8
                val level = kh8.INFO
                if (koinApp.a.b.c(level)) {
                    koinApp.a.b.b(level, "[init] declare Android Context")
                }
                ng8.b(koinApp.a, listOf(s98.g(false, false, gg8(this@App), 3)), false, 2)
                val modules = listOf(appModule)
                if (koinApp.a.b.c(level)) {
                    val duration = s98.f(pg8(koinApp, modules))
                    val count = koinApp.a.a.a.values.map { it.c.size }.sum()
                    koinApp.a.b.b(level, "loaded $count definitions - $duration ms")
                } else {
                    ng8.b(koinApp.a, modules, false, 2)
                }
                return x38.a
            }
        }, 1)

        val prefs = ArrayList<String>()
        prefs.clear()
        prefs.addAll(listOf("135AA3B8FE5683864B07E8919AC8657F"))
        IdRegistry.register("135AA3B8FE5683864B07E8919AC8657F")
        o40.X(this)

        val configBuilder = bd0.a(this)
        configBuilder.b(true)
        o60.a(this, configBuilder.a())

        registerActivityLifecycleCallbacks(this)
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

    /**
     * When stateChanges or its new state is null, null is stored as the id.
     */
    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
        PrefsStore.putString("one_signal_id", stateChanges?.to?.userId)
    }

    /**
     * Closes every tracked activity, then ends the process. It schedules a relaunch of
     * HomeActivity unless the previous crash was under a minute ago.
     */
    val exceptionHandler = Thread.UncaughtExceptionHandler { _, e ->
        var homeActivity: Activity? = null

        for (a in activities) {
            if (a is HomeActivity) {
                homeActivity = a
            }

            if (!a.isFinishing)
                a.finish()
        }

        if (homeActivity != null) {
            // HomeActivity is kept so finishAffinity can also close the activities below it in its
            // task.
            homeActivity.finishAffinity()
        }

        e.printStackTrace()

        val current = System.currentTimeMillis()
        val last = PrefsStore.getLong("crash_time", 0L)
        // crash_time is written before the check, so the next crash compares against this one.
        // Example: previous crash at 10 000 ms, this one at 50 000 ms; 40 000 < 60 000, so it
        // exits with no relaunch. On the first crash, last is 0 and a relaunch follows.
        PrefsStore.putLong("crash_time" , current)

        // app is crashing immediately.
        if (current - last < TimeUnit.MINUTES.toMillis(1)) {
            exitProcess(2)
        } else {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("from_crash", true)
            val pending = PendingIntent.getActivity(this, 0, intent, 0)

            val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Fires 200 ms after the crash time, reopening HomeActivity with from_crash set once
            // the process has exited.
            alarmMgr.set(AlarmManager.RTC, current + 200, pending)
            exitProcess(2)
        }
    }
}
