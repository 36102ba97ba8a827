package com.dorbezo.videodownloader.feature.browser.widget.settings

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Applies the settings every WebView of the app needs, on construction: the site scripts run
 * (JavaScript, DOM storage), pages may open popup windows (onCreateWindow gets them as popup tabs),
 * media play without a gesture, and pages are laid out for the screen.
 */
@SuppressLint("SetJavaScriptEnabled")
class ConfigurationWebViewSettings(webView: WebView) {

    init {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Video links found on https pages are often served over http.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
    }
}
