/*
 * Starts the launcher activity with BING stored and checks the first web screen. It expects one
 * default tab on the stored engine, a tab count of one and five site shortcuts, one of which opens
 * a new tab.
 */
package com.dorbezo.videodownloader

import android.view.View
import com.dorbezo.videodownloader.BrowserHarness.loadedUrl
import com.dorbezo.videodownloader.BrowserHarness.rows
import com.dorbezo.videodownloader.BrowserHarness.tabCount
import com.dorbezo.videodownloader.BrowserHarness.waitEquals
import com.dorbezo.videodownloader.BrowserHarness.webViews
import com.dorbezo.videodownloader.feature.searchengine.SearchEngine
import com.dorbezo.videodownloader.repository.SearchEngineRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val fresh = BrowserHarness.Fresh()

    @Test
    fun launcherShowsBrowserWithDefaultTabOnStoredSearchEngine() {
        // Stored before start, so the default tab is expected to load BING.value.
        SearchEngineRepository(BrowserHarness.app).setSearchEngine(SearchEngine.BING)
        val activity = BrowserHarness.start().get()

        val webView = webViews(activity).single()
        assertEquals(SearchEngine.BING.value, loadedUrl(webView))
        // The count text can lag behind the view, so it is polled.
        waitEquals("1") { tabCount(activity) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.socialBar).visibility)
        val shortcuts = rows(activity, R.id.mainSocialRecycler)
        assertEquals(5, shortcuts.size)

        // A shortcut opens its site in a new tab on the web screen.
        shortcuts[3].performClick()
        waitEquals("2") { tabCount(activity) }
        // Index 3 is expected to be the Vimeo shortcut, shown on a visible web screen.
        assertEquals("https://vimeo.com", loadedUrl(BrowserHarness.shownWebView(activity)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerWeb).visibility)
    }
}
