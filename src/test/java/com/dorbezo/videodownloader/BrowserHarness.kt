package com.dorbezo.videodownloader

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.di.AppContainer
import com.dorbezo.videodownloader.feature.browser.widget.CustomSwipeRefreshLayout
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the launcher activity, waits for background work, finds views. */
object BrowserHarness {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Runs the main looper, moving the clock a little (menus wait for a frame). */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Room and AsyncTask work runs on other threads: idles until [cond] holds. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (true) {
            idle()
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun <T> waitEquals(expected: T, actual: () -> T) {
        var last: T? = null
        try {
            waitUntil("$expected") { actual().also { last = it } == expected }
        } catch (e: AssertionError) {
            assertEquals(expected, last)
        }
    }

    fun <T> awaitValue(liveData: LiveData<T>, cond: (T) -> Boolean): T {
        var v: T? = null
        val observer = Observer<T> { v = it }
        liveData.observeForever(observer)
        waitUntil("value of $liveData") { v?.let(cond) == true }
        liveData.removeObserver(observer)
        return v!!
    }

    fun start() = Robolectric.buildActivity(NavigateActivity::class.java).setup().also { c ->
        waitUntil("default tab") { webViews(c.get()).isNotEmpty() }
    }

    /**
     * Each test has its own App in one class loader: singletons that keep an earlier App (the
     * database, the ViewModelProviders factory) are dropped before and after it.
     */
    class Fresh : ExternalResource() {
        override fun before() {
            after()
            app.appContainer = AppContainer(app)
        }

        override fun after() {
            idle()
            DownloadVideoDatabase.getInstance(app)?.close()
            DownloadVideoDatabase.destroyInstance()
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
                .apply { isAccessible = true }.set(null, null)
        }
    }

    fun webViews(activity: NavigateActivity): List<WebView> {
        val box = activity.findViewById<FrameLayout>(R.id.baseWebViewBox) ?: return emptyList()
        return (0 until box.childCount).map { (box.getChildAt(it) as CustomSwipeRefreshLayout).webView }
    }

    /** The WebView of the tab on show (its swipe layout is the visible one). */
    fun shownWebView(activity: NavigateActivity): WebView =
        webViews(activity).single { (it.parent as View).visibility == View.VISIBLE }

    fun loadedUrl(webView: WebView): String? = shadowOf(webView).lastLoadedUrl

    fun tabCount(activity: NavigateActivity) = text(activity.window.decorView, R.id.countText)

    fun toolbarTitle(activity: NavigateActivity) = text(activity.window.decorView, R.id.toolbarTitle)

    /** Lays the list out so its rows exist; returns them in adapter order. */
    fun rows(activity: NavigateActivity, recyclerId: Int): List<View> {
        val recycler = activity.findViewById<RecyclerView>(recyclerId)
        recycler.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .sortedBy { recycler.getChildAdapterPosition(it) }
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
}
