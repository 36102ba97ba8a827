/*
 * Drives the browser activity under Robolectric to test history. Pages are played by calling the
 * WebView's clients by hand, because the shadow WebView loads nothing. The history list is read
 * from the laid-out RecyclerView once Room's background work has caught up, and item writes are
 * also checked through the DAO.
 */
package com.dorbezo.videodownloader

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.dorbezo.videodownloader.BrowserHarness.idle
import com.dorbezo.videodownloader.BrowserHarness.loadedUrl
import com.dorbezo.videodownloader.BrowserHarness.rows
import com.dorbezo.videodownloader.BrowserHarness.shownWebView
import com.dorbezo.videodownloader.BrowserHarness.tabCount
import com.dorbezo.videodownloader.BrowserHarness.text
import com.dorbezo.videodownloader.BrowserHarness.waitEquals
import com.dorbezo.videodownloader.BrowserHarness.waitUntil
import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.google.android.material.appbar.MaterialToolbar
import com.dorbezo.videodownloader.widget.EmptyListWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Timer
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    @get:Rule
    val fresh = BrowserHarness.Fresh()

    /** Plays a page's part: it starts, finishes and sends its icon. */
    private fun finishPage(webView: WebView) = shadowOf(webView).run {
        // lastLoadedUrl is the address the app told the WebView to load, so the callbacks report
        // that page.
        webViewClient.onPageStarted(webView, lastLoadedUrl, null)
        webViewClient.onPageFinished(webView, lastLoadedUrl)
        // The icon is not null, so the item for this page is expected to get an icon file.
        webChromeClient.onReceivedIcon(webView, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
    }

    /**
     * Types into the search box and taps search; idle lets the load reach the shown tab before its
     * page is played.
     */
    private fun browse(activity: NavigateActivity, address: String) {
        activity.findViewById<EditText>(R.id.search).setText(address)
        activity.findViewById<View>(R.id.actionSearch).performClick()
        idle()
        finishPage(shownWebView(activity))
    }

    /**
     * Rows come from a Room query on another thread, so this waits for n rows before it lays the
     * list out again.
     */
    private fun historyRows(activity: NavigateActivity, n: Int): List<View> {
        waitUntil("$n history rows") { rows(activity, R.id.historyRecycler).size == n }
        return rows(activity, R.id.historyRecycler)
    }

    @Test
    fun pagesListedNewestFirstKeptOverRestartOpenedDeletedCleared() {
        var controller = BrowserHarness.start()
        var activity = controller.get()
        browse(activity, "first.example.com")
        browse(activity, "second.example.com")

        activity.findViewById<View>(R.id.createTab).performClick()
        assertEquals(listOf("http://second.example.com", "http://first.example.com"),
            historyRows(activity, 2).map { text(it, R.id.url) })

        // History and tabs are kept when the activity starts again.
        controller.pause().stop().destroy()
        // The App and its database stay the same within a test, because the Fresh rule resets only
        // before and after it.
        controller = BrowserHarness.start()
        activity = controller.get()
        waitEquals("2") { tabCount(activity) }
        // Row 1 is the older visit, first.example.com.
        val row = historyRows(activity, 2)[1]
        assertEquals("http://first.example.com", text(row, R.id.url))

        // A tap opens the page in a new tab.
        row.performClick()
        waitEquals("3") { tabCount(activity) }
        assertEquals("http://first.example.com", loadedUrl(shownWebView(activity)))

        activity.findViewById<View>(R.id.createTab).performClick()
        historyRows(activity, 2)[0].findViewById<View>(R.id.delete).performClick()
        assertEquals("http://first.example.com", text(historyRows(activity, 1)[0], R.id.url))

        // Clear history is reached through the toolbar menu; the list container hiding shows that
        // the clear has landed.
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionClearHistory, 0)
        waitUntil("empty widget") { activity.findViewById<View>(R.id.containerHistory).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun emptyWidgetStopsBlinkingWhenItsScreenCloses() {
        val controller = BrowserHarness.start()
        val widget = controller.get().findViewById<EmptyListWidget>(R.id.emptyView)
        val timer = EmptyListWidget::class.java.getDeclaredField("timer").apply { isAccessible = true }
        // The private timer field becomes non-null once blinking starts.
        waitUntil("blinking") { timer.get(widget) != null }
        // After destroy, the field still holds the same Timer. A cancelled java.util.Timer throws
        // IllegalStateException on schedule, and the check below relies on that.
        controller.pause().stop().destroy()
        // A cancelled timer takes no task: nothing keeps the widget blinking.
        assertThrows(IllegalStateException::class.java) {
            (timer.get(widget) as Timer).schedule(object : TimerTask() { override fun run() {} }, 60_000)
        }
    }

    @Test
    fun eachFinishedPageAddsOneItemOnFirstIconWithIconFile() {
        val activity = BrowserHarness.start().get()
        val webView = shownWebView(activity)
        val chrome = shadowOf(webView).webChromeClient
        val client = shadowOf(webView).webViewClient
        val url = loadedUrl(webView)
        // First icon of the first page. The 8x8 icon after it is a second icon for the same page
        // and must add no item.
        finishPage(webView)
        chrome.onReceivedIcon(webView, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // A second page whose only icon is null.
        client.onPageStarted(webView, "https://example.org/", null)
        client.onPageFinished(webView, "https://example.org/")
        chrome.onReceivedIcon(webView, null)

        val dao = DownloadVideoDatabase.getInstance(activity)!!.historyItemDao()
        // Expects two items in visit order: the default tab's page with a non-empty icon file,
        // then example.org with an empty icon path.
        val items = BrowserHarness.awaitValue(dao.getAllHistory()) { it.size >= 2 }
        assertEquals(listOf(url, "https://example.org/"), items.map { it.url })
        assertTrue(File(items[0].icon).length() > 0)
        assertEquals("", items[1].icon)
    }
}
