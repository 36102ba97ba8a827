/*
 * Tests which tab is shown after tabs are deleted, restored or changed. Tabs are opened from the
 * site shortcuts and deleted from the tabs screen. Each check reads the address the shown WebView
 * was last told to load. Counts and lists are polled because tab writes go through Room off the
 * main thread.
 */
package com.dorbezo.videodownloader

import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.BrowserHarness.idle
import com.dorbezo.videodownloader.BrowserHarness.loadedUrl
import com.dorbezo.videodownloader.BrowserHarness.rows
import com.dorbezo.videodownloader.BrowserHarness.shownWebView
import com.dorbezo.videodownloader.BrowserHarness.tabCount
import com.dorbezo.videodownloader.BrowserHarness.text
import com.dorbezo.videodownloader.BrowserHarness.waitEquals
import com.dorbezo.videodownloader.BrowserHarness.webViews
import com.dorbezo.videodownloader.BrowserHarness.waitUntil
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.dorbezo.videodownloader.feature.navigate.NavigateViewModel
import com.dorbezo.videodownloader.feature.page.adapter.WebTabAdapter
import com.dorbezo.videodownloader.feature.searchengine.SearchEngine
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TabsRulesTest {

    @get:Rule
    val fresh = BrowserHarness.Fresh()

    /**
     * Goes to the shortcut screen first, then taps the shortcut at index and waits until the count
     * text reads count.
     */
    private fun openSocial(activity: NavigateActivity, index: Int, count: String) {
        activity.findViewById<View>(R.id.createTab).performClick()
        idle()
        rows(activity, R.id.mainSocialRecycler)[index].performClick()
        waitEquals(count) { tabCount(activity) }
    }

    /**
     * Returns the rows in adapter order, which is the order the tabs were opened.
     */
    private fun openTabsScreen(activity: NavigateActivity, count: Int): List<View> {
        activity.findViewById<View>(R.id.actionOpenTabs).performClick()
        waitEquals(count) { rows(activity, R.id.recycler).size }
        return rows(activity, R.id.recycler)
    }

    private fun delete(row: View) = row.findViewById<View>(R.id.delete).performClick()

    @Test
    fun deleteHiddenKeepsShownDeleteShownShowsLastDeleteAllMakesDefault() {
        val activity = BrowserHarness.start().get()
        openSocial(activity, 0, "2")
        openSocial(activity, 1, "3")
        assertEquals("https://www.instagram.com", loadedUrl(shownWebView(activity)))

        // Row 1 is the hidden TikTok tab, so the shown Instagram tab stays.
        delete(openTabsScreen(activity, 3)[1])
        waitEquals(2) { rows(activity, R.id.recycler).size }
        assertEquals("https://www.instagram.com", loadedUrl(shownWebView(activity)))

        // Row 1 is now the shown Instagram tab, so the last tab left, the default one, is shown.
        delete(rows(activity, R.id.recycler)[1])
        waitEquals(1) { rows(activity, R.id.recycler).size }
        assertEquals(SearchEngine.GOOGLE.value, loadedUrl(shownWebView(activity)))

        val last = shownWebView(activity)
        // Deleting the only tab makes a new default tab: a WebView other than last, loading
        // GOOGLE.value.
        delete(rows(activity, R.id.recycler).single())
        waitEquals(1) { webViews(activity).count { it !== last } }
        waitEquals("1") { tabCount(activity) }
        assertEquals(SearchEngine.GOOGLE.value, loadedUrl(shownWebView(activity)))
    }

    @Test
    fun afterRestartDeletingTheOnlyOpenedTabOpensLastStoredOne() {
        var controller = BrowserHarness.start()
        // Index 2 is expected to be Facebook and index 3 Vimeo.
        openSocial(controller.get(), 2, "2")
        openSocial(controller.get(), 3, "3")
        controller.pause().stop().destroy()
        controller = BrowserHarness.start()
        val activity = controller.get()
        waitEquals("3") { tabCount(activity) }
        // After the restart all three tabs are counted, but only the last one opened, Vimeo, has a
        // WebView.
        assertEquals(listOf("https://vimeo.com"), webViews(activity).map { loadedUrl(it) })

        // Row 2 is Vimeo; once it is gone, the last stored tab, Facebook, is opened.
        delete(openTabsScreen(activity, 3)[2])
        waitEquals("2") { tabCount(activity) }
        assertEquals("https://www.facebook.com", loadedUrl(shownWebView(activity)))
    }

    @Test
    fun tabsScreenShownAgainAfterRotationUpdatesItsListOnce() {
        val controller = BrowserHarness.start()
        openTabsScreen(controller.get(), 1)
        // The tabs screen is open across recreate, so the new activity shows it again.
        controller.recreate()
        val activity = controller.get()
        waitEquals(1) { rows(activity, R.id.recycler).size }
        val tab = (activity.findViewById<RecyclerView>(R.id.recycler).adapter as WebTabAdapter).getAllWebTab().single().webTab
        var updates = 0
        ViewModelProviders.of(activity).get(NavigateViewModel::class.java).getTitleToolbarLiveData()
            .observe(activity) { updates++ }
        // Observing delivers any value that is already set, so counting starts only after that.
        updates = 0
        BrowserHarness.app.appContainer.webTabRepository.updateWebTab(tab.copy(url = "https://www.google.com/webhp"))
        waitEquals("https://www.google.com/webhp") { text(rows(activity, R.id.recycler).single(), R.id.url) }
        // The extra idles let any later duplicate update arrive before the count is checked.
        repeat(3) { idle() }
        assertEquals(1, updates)
    }

    @Test
    fun listFollowsAddressAndThumbnailOfTab() {
        val activity = BrowserHarness.start().get()
        val webView = shownWebView(activity)
        openTabsScreen(activity, 1)

        // A page that finishes while the list shows: a redirect gave it another address.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://www.google.com/webhp")
        waitEquals("https://www.google.com/webhp") { text(rows(activity, R.id.recycler).single(), R.id.url) }

        // Laid out on the web screen, the page's screenshot becomes the tab's thumbnail (the size a
        // real WebView takes is set here: Robolectric's drops it).
        activity.findViewById<View>(R.id.web).performClick()
        idle()
        // With left and top at 0, these fields give the WebView a size of 1080 by 1600.
        mapOf("mRight" to 1080, "mBottom" to 1600).forEach { (field, value) ->
            View::class.java.getDeclaredField(field).apply { isAccessible = true }.setInt(webView, value)
        }
        // Sends the layout callback by hand, since no real layout pass happens here.
        webView.viewTreeObserver.dispatchOnGlobalLayout()
        repeat(6) { idle() }
        openTabsScreen(activity, 1)
        val adapter = activity.findViewById<RecyclerView>(R.id.recycler).adapter as WebTabAdapter
        // The thumbnail counts as made once the stored path names a non-empty file.
        waitUntil("thumbnail") { adapter.getAllWebTab().single().stringBitmap?.let { File(it).length() > 0 } == true }
    }
}
