/*
 * Drives the browser screen of NavigateActivity end to end against the local media server. A
 * resource reported to the WebView client gives the floating action button a click listener. Its
 * dialog then lists the file with name and size, and a new search in the same tab empties the
 * basket again. Results handed to the page-script interface are kept only when large enough.
 * start() empties the shared basket first, and waitFor covers every step that crosses to
 * background threads.
 */
package com.dorbezo.videodownloader.feature.browser

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.BrowserHarness
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.feature.browser.web.CustomJavaScriptInterface
import com.dorbezo.videodownloader.feature.dialogfound.FoundUrlDialog
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job: a page shows a video, the floating button lights up and its dialog lists the video. */
@RunWith(RobolectricTestRunner::class)
class FoundVideosJobTest {

    /**
     * Returns the activity with its WebView; single() fails the test if the harness shows none or
     * more than one.
     */
    private fun start(): Pair<NavigateActivity, WebView> {
        emptyBasket()
        val activity = BrowserHarness.start().get()
        return activity to BrowserHarness.webViews(activity).single()
    }

    /**
     * The button must have no listener before the resource is seen, so the listener that appears
     * later comes from this video and not from leftover state.
     */
    private fun startWithVideoFound(server: com.sun.net.httpserver.HttpServer): Pair<NavigateActivity, WebView> {
        val (activity, webView) = start()
        val fab = activity.findViewById<View>(R.id.floatingActionButton)
        assertFalse(fab.hasOnClickListeners())
        // The page loads a 1 MiB video.
        shadowOf(webView).webViewClient.onLoadResource(webView, server.url("/size/1048576/clip.mp4"))
        assertTrue("button activates", waitFor { fab.hasOnClickListeners() })
        return activity to webView
    }

    @Test
    fun videoSeenByPageIsListedInFoundDialogWithSize() {
        val server = mediaServer()
        try {
            val (activity, _) = startWithVideoFound(server)
            activity.findViewById<View>(R.id.floatingActionButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = activity.supportFragmentManager.findFragmentByTag("FoundUrlDialog") as FoundUrlDialog
            val recycler = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerUrls)
            // Rows are laid out after the list reaches the adapter, so the test polls instead of
            // checking once.
            assertTrue("dialog lists the video", waitFor { recycler.childCount == 1 })
            val row = recycler.getChildAt(0)
            assertEquals("clip.mp4", row.findViewById<TextView>(R.id.path).text.toString())
            // 1048576 bytes over 1048576 bytes per MiB is 1.0, shown with two decimals as
            // "1.00MB".
            assertEquals("1.00MB", row.findViewById<TextView>(R.id.size).text.toString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun newPageInCurrentTabEmptiesBasketAndDeactivatesButton() {
        val server = mediaServer()
        try {
            val (activity, webView) = startWithVideoFound(server)
            activity.findViewById<View>(R.id.web).performClick()
            activity.findViewById<EditText>(R.id.search).setText("example.com")
            activity.findViewById<View>(R.id.actionSearch).performClick()
            val fab = activity.findViewById<View>(R.id.floatingActionButton)
            assertTrue("button deactivates", waitFor { !fab.hasOnClickListeners() })
            assertEquals("http://example.com", shadowOf(webView).lastLoadedUrl)
            // value!! relies on the LiveData already holding a list; an empty list means the
            // basket was cleared for the new page.
            assertTrue(UrlInfoRepositorySingleton.getAllUrlInfo().value!!.isEmpty())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun pageScriptResultsAreStoredThenSizeChecked() {
        val server = mediaServer()
        try {
            val (_, webView) = start()
            val js = shadowOf(webView).getJavascriptInterface("JavaMethod") as CustomJavaScriptInterface
            // The object maps names to URLs of 1000 and 204800 bytes. Only "big" reaches the
            // basket, so the size check drops the 1000-byte file.
            js.getMap("""{"small":"${server.url("/size/1000/s.mp4")}","big":"${server.url("/size/204800/b.mp4")}"}""")
            val basket = UrlInfoRepositorySingleton.getAllUrlInfo()
            assertTrue(waitFor { basket.value!!.isNotEmpty() })
            assertEquals(listOf("big"), basket.value!!.map { it.name })
        } finally {
            server.stop(0)
        }
    }
}
