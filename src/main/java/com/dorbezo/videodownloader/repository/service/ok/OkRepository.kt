package com.dorbezo.videodownloader.repository.service.ok

import android.net.Uri
import android.util.Log
import android.webkit.WebView

import com.dorbezo.videodownloader.feature.browser.web.Script
import com.dorbezo.videodownloader.repository.service.HiddenPageRepository

/**
 * Finds the videos of an OK (ok.ru) page in a hidden WebView: the desktop page of the video is
 * loaded there with a desktop User-Agent and, when it has finished, Script.initOkScript reports
 * the links and their qualities to JavaMethod.foundOkLinks (CustomJavaScriptInterface), which puts
 * them in the basket and asks for the WebView to be removed.
 */
class OkRepository : HiddenPageRepository(TAG, SCRIPT_INTERFACE_NAME) {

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

    /**
     * Returns as soon as loading starts; links arrive later through the script callback. WebView
     * must be built on the main thread.
     */
    suspend fun searchVideoFile(targetUrl: String) {
        val pageUrl = toDesktopVideoUrl(targetUrl)
        load(pageUrl, DESKTOP_USER_AGENT)
        Log.d(TAG, "Target site: $targetUrl, loaded as $pageUrl")
    }

    override fun injectScript(webView: WebView) {
        Script.initOkScript(webView)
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
}
