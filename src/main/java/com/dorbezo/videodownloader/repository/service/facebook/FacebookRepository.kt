package com.dorbezo.videodownloader.repository.service.facebook

import android.util.Log
import android.webkit.WebView

import com.dorbezo.videodownloader.feature.browser.web.Script
import com.dorbezo.videodownloader.repository.service.HiddenPageRepository

/**
 * Finds the videos of a Facebook page in a hidden WebView: the page is loaded there and, when it
 * has finished, Script.initFacebookScript reports its video links to
 * JavaMethod1.foundFacebookLinks (CustomJavaScriptInterface), which sizes them, puts them in the
 * basket and asks for the WebView to be removed.
 */
class FacebookRepository : HiddenPageRepository(TAG, SCRIPT_INTERFACE_NAME) {

    companion object {
        private const val TAG = "FacebookRepository"

        // The name Script.initFacebookScript calls.
        private const val SCRIPT_INTERFACE_NAME = "JavaMethod1"
    }

    /**
     * Returns as soon as loading starts; links arrive later through the script callback. A new
     * search replaces the WebView of the previous one. WebView must be built on the main thread.
     */
    suspend fun searchVideoFile(targetUrl: String) {
        load(targetUrl)
        Log.d(TAG, "Target site: $targetUrl")
    }

    override fun injectScript(webView: WebView) {
        Script.initFacebookScript(webView)
    }
}
