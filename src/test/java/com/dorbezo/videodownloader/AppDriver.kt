/*
 * Drives the app in Robolectric tests with a paused main looper. start builds and sets up
 * NavigateActivity, then waits until its first WebView is in the view tree. waitFor, settle and
 * step move the looper clock in 100 ms slices with short real sleeps, so work on other threads can
 * post back. The other helpers read state from the view tree (WebViews, folder picker rows, loaded
 * URLs, logged crash messages) or supply outside input: permission answers, the install-referrer
 * broadcast and a Play Store referrer service. started keeps every launched controller until
 * pauseStarted.
 */
package com.dorbezo.videodownloader

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Test driver: starts the launcher activity, runs the paused main looper, fakes outside parts. */
object AppDriver {

    /**
     * Filled by start; AppDriver is a single object, so this list lasts across tests until
     * pauseStarted clears it.
     */
    private val started = ArrayList<ActivityController<NavigateActivity>>()

    fun start(intent: Intent? = null): ActivityController<NavigateActivity> {
        val controller = if (intent == null) Robolectric.buildActivity(NavigateActivity::class.java)
        else Robolectric.buildActivity(NavigateActivity::class.java, intent)
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller.setup()
        started.add(controller)
        // Throws an AssertionError after 150 steps, which is 15 s of looper time, if no WebView
        // appears.
        waitFor("first tab") { webViews(controller.get()).isNotEmpty() } // Room answers on its own thread
        return controller
    }

    /** LocalBroadcastManager outlives a test: a resumed activity's receiver would get later tests' broadcasts. */
    fun pauseStarted() {
        // Only resumed controllers are paused, but the list is cleared either way, so the next
        // test starts with none.
        started.filter { it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }.forEach { it.pause() }
        started.clear()
    }

    /**
     * Both throw if the id is not found, because performClick is then called on null.
     */
    fun View.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Runs the main-looper tasks that are due now without moving its clock; delayed posts wait for
     * waitFor or settle.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The user answers the permission request [activity] made last: Android's permission screen returns its result. */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        // Reads the last request and the permission screen started for it, then clears the queue,
        // so later checks of started activities see only newer starts.
        val asked = shadowOf(activity).lastRequestedPermission
        val screen = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).clearNextStartedActivities()
        // Granting also sets the app-wide state, so later permission checks agree with the answer;
        // a denial leaves that state as it was.
        if (grant) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The answer comes back as the permission screen's result with one code per name; for
        // example, two names denied give two PERMISSION_DENIED entries.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { answer }))
        idle()
    }

    /** Moves the main looper's clock in 100 ms steps (and lets background work run) until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        // done is checked after each step, so a condition that is already true still costs one 100
        // ms step.
        repeat(150) { step(); if (done()) return }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Waits a fixed time with no condition: 2000 ms is 20 steps, and a value under 100 runs no
     * step.
     */
    fun settle(millis: Long = 2000) = repeat((millis / 100).toInt()) { step() }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // A real pause lets threads outside the main looper run and post their results before the
        // next slice.
        Thread.sleep(20)
    }

    fun webViews(activity: Activity): List<WebView> = views(activity.window.decorView).filterIsInstance<WebView>()

    /**
     * Depth-first, parent before its children, with the root included.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Lays the folder picker's list out and returns its rows (label to row view). */
    fun folderRows(dialog: Dialog): List<Pair<String, View>> {
        // !! throws if the dialog has no picker list.
        val recycler = dialog.findViewById<RecyclerView>(R.id.fileListerRecycler)!!
        // A fixed measure and layout of 800 by 3000 pixels make the RecyclerView bind its rows
        // here; only rows that fit in that height are returned.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 800, 3000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .map { (it as TextView).text.toString() to it }
    }

    /**
     * Sent only to this app's package, with the referrer in the "referrer" extra.
     */
    fun sendReferrerBroadcast(referrer: String) = RuntimeEnvironment.getApplication().sendBroadcast(
        Intent("com.android.vending.INSTALL_REFERRER").setPackage(BuildConfig.APPLICATION_ID).putExtra("referrer", referrer))

    /**
     * One entry per WebView in view-tree order; the entry is null for a WebView that has loaded
     * nothing.
     */
    fun loadedUrls(activity: Activity): List<String?> = webViews(activity).map { shadowOf(it).lastLoadedUrl }

    /** Messages of the exceptions the Crashlytics stand-in logged. */
    fun crashReports(): List<String> =
        ShadowLog.getLogsForTag("FirebaseCrashlytics").mapNotNull { it.throwable?.message }

    /** A Play Store whose install-referrer service answers with [referrer]. */
    fun installPlayStore(referrer: String) {
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // Makes the store's package appear installed.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = service.packageName
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = service.packageName }
        })
        // Bind requests with this action and component resolve to the service added below.
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service)
        shadowOf(app.packageManager).addResolveInfoForIntent(bind, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = service.packageName; name = service.className }
        })
        // Binding returns this stub in process; its c answers every call with the given referrer
        // and the fixed timestamps 1 and 2.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
            object : IGetInstallReferrerService.Stub() {
                override fun c(request: Bundle): Bundle = Bundle().apply {
                    putString("install_referrer", referrer)
                    putLong("referrer_click_timestamp_seconds", 1L)
                    putLong("install_begin_timestamp_seconds", 2L)
                }
            })
    }
}
