package com.dorbezo.videodownloader

import android.app.Activity
import android.app.Dialog
import android.content.Intent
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

/** Test driver: starts the launcher activity and lets the paused main looper and background work run. */
object AppDriver {

    private val started = ArrayList<ActivityController<NavigateActivity>>()

    fun start(intent: Intent? = null): ActivityController<NavigateActivity> {
        val controller = if (intent == null) Robolectric.buildActivity(NavigateActivity::class.java)
        else Robolectric.buildActivity(NavigateActivity::class.java, intent)
        controller.setup()
        started.add(controller)
        idle()
        return controller
    }

    /**
     * Pauses the activities a test started: LocalBroadcastManager's instance outlives the test, so
     * a still registered receiver would also get the next tests' broadcasts.
     */
    fun pauseStarted() {
        started.filter { it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }.forEach { it.pause() }
        started.clear()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Moves the main looper's clock in 100 ms steps (posted delays run) until [done] holds; 8 s at most. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets [millis] of main-looper time and some real time pass for background work. */
    fun settle(millis: Long = 2000) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun webViews(activity: Activity): List<WebView> {
        val found = ArrayList<WebView>()
        fun collect(v: View) {
            if (v is WebView) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(activity.window.decorView)
        return found
    }

    /** Lays the folder picker's list out and returns its rows (label to row view). */
    fun folderRows(dialog: Dialog): List<Pair<String, View>> {
        val recycler = dialog.findViewById<RecyclerView>(R.id.fileListerRecycler)!!
        recycler.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 800, 3000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .map { (it as TextView).text.toString() to it }
    }

    fun loadedUrls(activity: Activity): List<String?> = webViews(activity).map { shadowOf(it).lastLoadedUrl }
}
