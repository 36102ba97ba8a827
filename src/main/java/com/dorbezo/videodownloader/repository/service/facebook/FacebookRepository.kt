package com.dorbezo.videodownloader.repository.service.facebook

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.feature.browser.web.CustomJavaScriptInterface
import com.dorbezo.videodownloader.feature.browser.web.Script
import com.dorbezo.videodownloader.feature.browser.widget.settings.ConfigurationWebViewSettings

/**
 * Finds the videos of a Facebook page in a hidden WebView: the page is loaded there and, when it
 * has finished, Script.initFacebookScript reports its video links to
 * JavaMethod1.foundFacebookLinks (CustomJavaScriptInterface), which sizes them, puts them in the
 * basket and asks for the WebView to be removed.
 */
class FacebookRepository {

    companion object {
        private const val TAG = "FacebookRepository"

        // The name Script.initFacebookScript calls.
        private const val SCRIPT_INTERFACE_NAME = "JavaMethod1"
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The hidden WebView of the search under way; null when none runs.
     */
    private var webView: WebView? = null

    /**
     * Returns as soon as loading starts; links arrive later through the script callback. A new
     * search replaces the WebView of the previous one. WebView must be built on the main thread.
     */
    suspend fun searchVideoFile(targetUrl: String) {
        destroyWebView(webView)

        val webView = WebView(App.applicationContext())
        this.webView = webView
        ConfigurationWebViewSettings(webView)
        webView.addJavascriptInterface(
            CustomJavaScriptInterface(object : CustomJavaScriptInterface.onCallbackScriptInterface {
                // The Facebook script reports only through foundFacebookLinks.
                override fun observe(listFoundUrl: ArrayList<UrlResult>) {}

                override fun sendToChecker(url: String, skipCheck: Boolean) {}

                // Called on the JavaScript bridge thread once the links are stored.
                override fun removeWebView() {
                    mainHandler.post { destroyWebView(webView) }
                }
            }),
            SCRIPT_INTERFACE_NAME
        )

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "Page finished: $url")
                view?.let { Script.initFacebookScript(it) }
            }
        }
        webView.loadUrl(targetUrl)
        Log.d(TAG, "Target site: $targetUrl")
    }

    private fun destroyWebView(target: WebView?) {
        target ?: return
        if (target == webView) webView = null
        target.stopLoading()
        target.destroy()
    }
}
