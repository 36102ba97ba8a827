/*
 * Tests NavigateViewModel's rules directly on the App, without an activity. It checks how typed
 * text becomes a URL or a search, whether the result opens a new tab or the current one, and which
 * screen the back arrow returns to. One test then checks the back key in the running activity.
 */
package com.dorbezo.videodownloader

import android.view.View
import androidx.appcompat.app.ActionBar
import com.dorbezo.videodownloader.BrowserHarness.app
import com.dorbezo.videodownloader.BrowserHarness.idle
import com.dorbezo.videodownloader.BrowserHarness.shownWebView
import com.dorbezo.videodownloader.feature.navigate.NavigateViewModel
import com.dorbezo.videodownloader.feature.navigate.NavigateViewModel.NavigateState.*
import com.dorbezo.videodownloader.feature.searchengine.SearchEngine
import com.dorbezo.videodownloader.repository.SearchEngineRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigateRulesTest {

    @get:Rule
    val fresh = BrowserHarness.Fresh()

    @Test
    fun addressGetsHttpTextGoesToStoredEngineCurrentTabOnWebScreen() {
        // Stored first, so every search below is expected to start with YANDEX.value.
        SearchEngineRepository(app).setSearchEngine(SearchEngine.YANDEX)
        val model = NavigateViewModel(app)

        model.loadUrlOrSearchText("example.com/videos?id=1")
        assertEquals("http://example.com/videos?id=1", model.getCreateNewTab().value)
        model.loadUrlOrSearchText("https://vimeo.com/76979871")
        assertEquals("https://vimeo.com/76979871", model.getCreateNewTab().value)
        // Search text goes into the query encoded: a space, & and + stay part of the phrase.
        model.loadUrlOrSearchText("cats & dogs+1")
        // The space becomes +, & becomes %26 and + becomes %2B.
        assertEquals(SearchEngine.YANDEX.value + "cats+%26+dogs%2B1", model.getCreateNewTab().value)
        // Clears the new-tab value, so the null at the end shows that the next search went only to
        // the current tab.
        model.loadInNewTab(null)
        model.setNavigateState(WEB)
        model.loadUrlOrSearchText("news")
        assertEquals(SearchEngine.YANDEX.value + "news", model.getOpenInCurrentTab().value)
        assertNull(model.getCreateNewTab().value)
    }

    @Test
    fun backArrowReturnsFromTabsToTheScreenItCameFrom() {
        val model = NavigateViewModel(app)
        // From the first screen, NEW_TAB_OR_HISTORY, the arrow holds that screen as its target.
        model.setNavigateState(TABS)
        assertEquals(NEW_TAB_OR_HISTORY, model.getBackArrowLiveData().value)
        model.onClickBackArrowOrBackPressed()
        assertEquals(NEW_TAB_OR_HISTORY, model.getNavigationState())
        assertNull(model.getBackArrowLiveData().value)

        model.setNavigateState(WEB)
        model.setNavigateState(TABS)
        assertEquals(WEB, model.getBackArrowLiveData().value)
        model.setNavigateState(DOWNLOAD)
        assertNull(model.getBackArrowLiveData().value)
    }

    @Test
    fun backKeyLeavesTabsThenGoesBackInPageThenLeaves() {
        val activity = BrowserHarness.start().get()
        activity.findViewById<View>(R.id.web).performClick()
        idle()
        activity.findViewById<View>(R.id.actionOpenTabs).performClick()
        idle()
        // The up arrow is set on the action bar while the tabs screen is open.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        activity.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerWeb).visibility)

        val webView = shownWebView(activity)
        // Two history entries let the WebView go back once.
        shadowOf(webView).pushEntryToHistory("https://a.example")
        shadowOf(webView).pushEntryToHistory("https://b.example")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // There is nothing left to go back to, so this press finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
