package com.dorbezo.videodownloader.repository.service.ok

import android.net.Uri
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
 * Finds the videos of an OK (ok.ru) page in a hidden WebView: the desktop page of the video is
 * loaded there with a desktop User-Agent and, when it has finished, Script.initOkScript reports
 * the links and their qualities to JavaMethod.foundOkLinks (CustomJavaScriptInterface), which puts
 * them in the basket and asks for the WebView to be removed.
 */
class OkRepository {

    companion object {
        private const val TAG = "OkRepository"

        // The name Script.initOkScript calls.
        private const val SCRIPT_INTERFACE_NAME = "JavaMethod"

        private const val DESKTOP_VIDEO_URL = "https://ok.ru/video/"

        // The OK script reads the desktop player, so the page is asked for as a desktop browser.
        private const val DESKTOP_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"

        private val VIDEO_PATH = Regex("^/video/([0-9]+)")
        private val VIDEO_ID = Regex("^[0-9]+$")
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The hidden WebView of the search under way; null when none runs.
     */
    private var webView: WebView? = null

    /**
     * Returns as soon as loading starts; links arrive later through the script callback. WebView
     * must be built on the main thread.
     */
    suspend fun searchVideoFile(targetUrl: String) {
        val pageUrl = toDesktopVideoUrl(targetUrl)
        val webView = WebView(App.applicationContext())
        this.webView = webView
        ConfigurationWebViewSettings(webView)
        webView.settings.userAgentString = DESKTOP_USER_AGENT
        webView.addJavascriptInterface(
            CustomJavaScriptInterface(object : CustomJavaScriptInterface.onCallbackScriptInterface {
                // The OK script reports only through foundOkLinks.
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
                view?.let { Script.initOkScript(it) }
            }
        }
        webView.loadUrl(pageUrl)
        Log.d(TAG, "Target site: $targetUrl, loaded as $pageUrl")
    }

    /**
     * The script accepts only ok.ru/video/<id> pages. The id comes from a /video/<id> path or from
     * the st.mvId parameter of a mobile movieLayer link; any other link only loses the mobile
     * host.
     */
    private fun toDesktopVideoUrl(targetUrl: String): String {
        val uri = Uri.parse(targetUrl)
        val videoId = VIDEO_PATH.find(uri.path ?: "")?.groupValues?.get(1)
            ?: try {
                uri.getQueryParameter("st.mvId")?.takeIf { VIDEO_ID.matches(it) }
            } catch (e: UnsupportedOperationException) {
                null
            }
        return if (videoId != null) DESKTOP_VIDEO_URL + videoId
        else targetUrl.replaceFirst("://m.ok.ru", "://ok.ru")
    }

    private fun destroyWebView(target: WebView?) {
        target ?: return
        if (target == webView) webView = null
        target.stopLoading()
        target.destroy()
    }
}
