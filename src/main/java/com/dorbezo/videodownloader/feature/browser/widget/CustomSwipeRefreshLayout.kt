package com.dorbezo.videodownloader.feature.browser.widget

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull-to-refresh wrapper of one tab: the WebView is added as the only content child, so a pull
 * at the top of the page shows the spinner and calls the refresh listener.
 */
@SuppressLint("ViewConstructor")
class CustomSwipeRefreshLayout(
    context: Context,
    val webView: WebView
) : SwipeRefreshLayout(context) {

    init {
        addView(webView)
    }

    /**
     * The page counts as scrolled when the WebView's own scroll offset is above zero, so the
     * refresh gesture starts only at the very top of the page.
     */
    override fun canChildScrollUp(): Boolean = webView.scrollY > 0
}
