package com.dorbezo.videodownloader

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorbezo.videodownloader.BrowserHarness.idle
import com.dorbezo.videodownloader.BrowserHarness.loadedUrl
import com.dorbezo.videodownloader.BrowserHarness.shownWebView
import com.dorbezo.videodownloader.BrowserHarness.tabCount
import com.dorbezo.videodownloader.BrowserHarness.waitEquals
import com.dorbezo.videodownloader.BrowserHarness.webViews
import com.dorbezo.videodownloader.feature.searchengine.SearchEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    @get:Rule
    val fresh = BrowserHarness.Fresh()

    @Test
    fun searchFieldLoadsPopupsOpenAsTabsPullRefreshes() {
        val activity = BrowserHarness.start().get()
        val search = activity.findViewById<EditText>(R.id.search)

        // On the history screen an address opens in a new tab.
        search.setText("example.com")
        activity.findViewById<View>(R.id.actionSearch).performClick()
        waitEquals("2") { tabCount(activity) }
        val tab = shownWebView(activity)
        assertEquals("http://example.com", loadedUrl(tab))

        // On the web screen search text (IME search) loads in the current tab.
        search.setText("funny cats")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        assertSame(tab, shownWebView(activity))
        assertEquals(SearchEngine.GOOGLE.value + "funny+cats", loadedUrl(tab))
        assertEquals(2, webViews(activity).size)

        // A page's window.open: the new window's WebView opens as a tab.
        assertTrue(tab.settings.javaScriptEnabled && tab.settings.supportMultipleWindows())
        val transport = tab.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(tab).webChromeClient.onCreateWindow(tab, false, true, message))
        idle()
        val popup = shownWebView(activity)
        assertSame(transport.webView, popup)
        waitEquals("3") { tabCount(activity) }

        // Pull down at the top of the page: the swipe layout reloads the tab.
        pullDown(popup)
        assertEquals(1, shadowOf(popup).reloadInvocations)
    }

    /**
     * A finger pulls down at the top of the page. Robolectric's WebView claims no touch, so the
     * events go to its onTouchEvent; Robolectric draws nothing, so the spinner's end is told here.
     */
    private fun pullDown(webView: WebView) {
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = webView.onTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        send(MotionEvent.ACTION_DOWN, 100f)
        for (y in 150..1500 step 50) send(MotionEvent.ACTION_MOVE, y.toFloat())
        send(MotionEvent.ACTION_UP, 1500f)
        val swipe = webView.parent as SwipeRefreshLayout
        assertTrue(swipe.isRefreshing)
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.single { it !== webView }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }
}
