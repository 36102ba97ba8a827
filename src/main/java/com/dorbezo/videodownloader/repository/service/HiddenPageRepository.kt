package com.dorbezo.videodownloader.repository.service

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.feature.browser.web.CustomJavaScriptInterface
import com.dorbezo.videodownloader.feature.browser.widget.settings.ConfigurationWebViewSettings

/**
 * Finds the videos of a page in a hidden WebView: [load] opens the page there and, when it has
 * finished, [injectScript] adds the service's script, which reports the links to the interface
 * named [scriptInterfaceName] (CustomJavaScriptInterface) and asks for the WebView to be removed.
 * A new search replaces the WebView of the previous one. WebView must be built on the main thread.
 */
abstract class HiddenPageRepository(private val tag: String, private val scriptInterfaceName: String) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The hidden WebView of the search under way; null when none runs.
     */
    private var webView: WebView? = null

    protected abstract fun injectScript(webView: WebView)

    /** Returns as soon as loading starts; links arrive later through the script callback. */
    protected fun load(pageUrl: String, userAgent: String? = null) {
        destroyWebView(webView)

        val webView = WebView(App.applicationContext())
        this.webView = webView
        ConfigurationWebViewSettings(webView)
        userAgent?.let { webView.settings.userAgentString = it }
        webView.addJavascriptInterface(
            CustomJavaScriptInterface(object : CustomJavaScriptInterface.onCallbackScriptInterface {
                // The service scripts report only through their own found...Links method.
                override fun observe(listFoundUrl: ArrayList<UrlResult>) {}

                override fun sendToChecker(url: String, skipCheck: Boolean) {}

                // Called on the JavaScript bridge thread once the links are stored.
                override fun removeWebView() {
                    mainHandler.post { destroyWebView(webView) }
                }
            }),
            scriptInterfaceName
        )

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(tag, "Page finished: $url")
                view?.let { injectScript(it) }
            }
        }
        webView.loadUrl(pageUrl)
    }

    private fun destroyWebView(target: WebView?) {
        target ?: return
        if (target == webView) webView = null
        target.stopLoading()
        target.destroy()
    }
}
