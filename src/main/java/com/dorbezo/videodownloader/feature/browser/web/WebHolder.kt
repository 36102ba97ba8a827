/*
 * Ties a stored browser tab to the WebView and swipe-refresh layout that display it, and marks
 * whether it is a popup.
 */
package com.dorbezo.videodownloader.feature.browser.web

import android.webkit.WebView

import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.feature.browser.widget.CustomSwipeRefreshLayout

data class WebHolder(
    val webTab: WebTab,
    val webView: WebView,
    var isPopup: Boolean = false,
    val swipeLayout: CustomSwipeRefreshLayout
) {

    /**
     * Loads whatever URL the tab currently stores into the WebView.
     */
    fun loadUrl() {
        webView.loadUrl(webTab.url)
    }

}
