/*
 * Walks through the tabs screen. A shortcut opens a second tab, and the list shows both addresses.
 * Deleting a row removes that tab's WebView, and tapping a row returns to the web screen. Close
 * all asks first and then leaves one new default tab. The toolbar title and the count text are
 * polled together.
 */
package com.dorbezo.videodownloader

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorbezo.videodownloader.BrowserHarness.idle
import com.dorbezo.videodownloader.BrowserHarness.loadedUrl
import com.dorbezo.videodownloader.BrowserHarness.rows
import com.dorbezo.videodownloader.BrowserHarness.shownWebView
import com.dorbezo.videodownloader.BrowserHarness.tabCount
import com.dorbezo.videodownloader.BrowserHarness.text
import com.dorbezo.videodownloader.BrowserHarness.toolbarTitle
import com.dorbezo.videodownloader.BrowserHarness.waitEquals
import com.dorbezo.videodownloader.BrowserHarness.waitUntil
import com.dorbezo.videodownloader.BrowserHarness.webViews
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TabsTest {

    @get:Rule
    val fresh = BrowserHarness.Fresh()

    /**
     * Opens the tabs screen; callers poll for what it shows.
     */
    private fun openTabsScreen(activity: NavigateActivity) {
        activity.findViewById<View>(R.id.actionOpenTabs).performClick()
        idle()
    }

    @Test
    fun tabsScreenListsOpensDeletesAndClosesAll() {
        val activity = BrowserHarness.start().get()
        val defaultUrl = loadedUrl(webViews(activity).single())
        // Index 0 is expected to be the TikTok shortcut.
        rows(activity, R.id.mainSocialRecycler)[0].performClick()
        waitEquals("2") { tabCount(activity) }

        openTabsScreen(activity)
        // The title reads "2 tabs" here and "1 tab" for a single tab below.
        waitUntil("tabs title") { toolbarTitle(activity) == "2 tabs" }
        val tabRows = rows(activity, R.id.recycler)
        // Rows follow the order the tabs were opened, default first.
        assertEquals(listOf(defaultUrl, "https://www.tiktok.com"), tabRows.map { text(it, R.id.url) })

        // Deleting the TikTok tab removes its web view.
        tabRows[1].findViewById<View>(R.id.delete).performClick()
        waitUntil("one tab") { tabCount(activity) == "1" && toolbarTitle(activity) == "1 tab" }
        assertEquals(listOf(defaultUrl), webViews(activity).map { loadedUrl(it) })

        // A tap opens the tab on the web screen.
        rows(activity, R.id.recycler).single().performClick()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerWeb).visibility)
        assertEquals(defaultUrl, loadedUrl(shownWebView(activity)))

        // Close all: asks first, then a new default tab is made.
        openTabsScreen(activity)
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionCloseAllTabs, 0)
        idle()
        // The confirmation is the latest dialog shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Kept to tell the new default WebView from the old one by identity.
        val before = webViews(activity).single()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("new default tab") { webViews(activity).singleOrNull()?.let { it !== before } == true }
        waitUntil("count") { tabCount(activity) == "1" && toolbarTitle(activity) == "1 tab" }
        // The new tab loads the same default address as the first one.
        assertEquals(defaultUrl, loadedUrl(webViews(activity).single()))
    }
}
