/*
 * Hooks a WebView's page lifecycle to find video URLs, inject per-site scripts and capture page
 * thumbnails, reporting results through the optional callback. Resource loads are matched as video
 * links, and the page URL decides which site script is injected. onPageStarted re-enables history
 * recording in the shared chrome client, and onPageFinished hands it the finished page. Each
 * finished page also registers a one-shot layout listener that schedules a scaled screenshot.
 */
package com.dorbezo.videodownloader.feature.browser.web

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorbezo.videodownloader.db.entity.HistoryItem
import com.dorbezo.videodownloader.extensions.lastPathSegment
import com.dorbezo.videodownloader.feature.browser.callback.OnCallbackClient
import com.dorbezo.videodownloader.feature.browser.choicelogic.Service
import com.dorbezo.videodownloader.feature.browser.choicelogic.isCorrectURLForOnLoadResourceAndInitDefaultScript
import com.dorbezo.videodownloader.feature.browser.choicelogic.isVideoFormat
import com.dorbezo.videodownloader.feature.browser.choicelogic.whatIsTheService
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import java.util.UUID
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BrowserClient(
    private val webChromeClient: BrowserChromeClient,
    var callback: OnCallbackClient? = null,
    private val webViewAttached: WebView?
) : WebViewClient() {

    /**
     * Thumbnail bound in pixels, computed once from the attached view's display density; at
     * density 2.625, 120dp gives 315 px.
     */
    private val value120dpToPixels = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        120F,
        webViewAttached?.context?.resources?.displayMetrics
    ).toInt()

    /**
     * If bitmap creation throws, nothing is sent; a throw while drawing is only printed, and the
     * bitmap is still scaled and sent.
     */
    private fun createScreenShot() {
        webViewAttached?.run {
            var bitmap: Bitmap? = null
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                if (bitmap != null) {
                    val canvas = Canvas(bitmap)
                    layout(left, top, right, bottom)
                    draw(canvas)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            bitmap?.let { safeBitmap ->
                callback?.updateScreenshot(getResizedBitmap(safeBitmap, value120dpToPixels))
            }
        }
    }

    /**
     * Keeps the aspect ratio and makes the longer side equal maxSize. For a 1080x1920 image and
     * maxSize 315, the ratio is 0.5625, so height becomes 315 and width 177.19, truncated to 177;
     * a square image takes the else branch.
     */
    private fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        var width = image.width
        var height = image.height
        val bitmapRatio = width.toFloat() / height.toFloat()
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    /**
     * Runs on every layout pass but acts only once the view has a non-zero size, then removes
     * itself, so one screenshot is scheduled per registration.
     */
    private val changeWebViewLayoutGlobalListener = ViewTreeObserver.OnGlobalLayoutListener {
        if ((webViewAttached?.width ?: 0) > 0 && (webViewAttached?.height ?: 0) > 0) {
            // Give the page a moment to render before taking the thumbnail
            Handler().postDelayed({ createScreenShot() }, 200)
            removeListener()
        }
    }

    private fun removeListener() {
        webViewAttached?.viewTreeObserver?.removeOnGlobalLayoutListener(changeWebViewLayoutGlobalListener)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        view?.run {
            // Runs on an IO thread for every resource of any page, so callback.sendUrlInfo is
            // called off the main thread here.
            GlobalScope.launch(Dispatchers.IO) {
                if (Pattern.compile("https://.*\\.tiktokcdn\\.com/.*mime_type=video_mp4.*").matcher(url!!)
                        .matches()
                ) {

                    // The random UUID keeps each reported TikTok file name distinct.
                    val urlInfo = UrlInfo(
                        url,
                        name = "TikTok" + UUID.randomUUID() + ".mp4",
                        service = Service.TIK_TOK.ordinal
                    )
                    callback?.sendUrlInfo(urlInfo)
                }

            }
        }

        url?.run {
            // Decisions below use the page URL from the view, not the resource URL; with no view
            // it is an empty string.
            val actualUrl = view?.url ?: ""
            // On qualifying pages, every resource URL goes to the video check and the default
            // script is injected again on each resource load.
            if (actualUrl.isCorrectURLForOnLoadResourceAndInitDefaultScript()) {
                sendToChecker(url)
                view?.run {
                    Script.initDefaultScript(this)
                }
            }
            // VK, OK and Mashable scripts are injected on each resource load, while Vimeo and
            // TikTok scripts are injected in onPageFinished.
            when (actualUrl.whatIsTheService()) {
                Service.VK -> view?.run { Script.initVkontakteScript(this) }
                Service.OK -> view?.run { Script.initOkScript(this) }
                Service.MASHABLE -> view?.run { Script.initMashableScript(this) }
                Service.TIK_TOK -> {
                    view?.run {
                        if (Pattern.compile("https://.*\\.tiktokcdn\\.com/.*mime_type=video_mp4.*")
                                .matcher(url)
                                .matches()
                        ) {
                            val urlInfo = UrlInfo(
                                url,
                                name = "TikTok" + UUID.randomUUID() + ".mp4",
                                service = Service.TIK_TOK.ordinal
                            )
                            callback?.sendUrlInfo(urlInfo)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        callback?.onPageStarted(url, favicon)
        // Reopens history recording for the new navigation; onPageFinished then supplies the item.
        webChromeClient.setBlockAddHistory(false)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        val actualUrl = view?.url ?: ""
        if (actualUrl.isCorrectURLForOnLoadResourceAndInitDefaultScript()) {
            view?.run {
                Script.initDefaultScript(this)
            }
        }
        if (url != null && view != null) {
            // A null or blank title falls back to "Website", and the same title goes to the
            // history item and to the callback.
            val title = (view.title ?: "").ifBlank { "Website" }
            webChromeClient.setHistoryItem(
                HistoryItem(url, title, ""))
            Log.d("UrlInfo", "Client2222: " + url)
            callback?.onPageFinished(title, url)
        }
        when (actualUrl.whatIsTheService()) {
            Service.VIMEO -> view?.run { Script.initVimeoScript(this) }
            Service.TIK_TOK -> view?.run { Script.initTikTokScript(this) }
            else -> {}
        }

        view?.viewTreeObserver?.addOnGlobalLayoutListener(changeWebViewLayoutGlobalListener)
    }

    /**
     * Reports a resource only when it passes isVideoFormat, naming it by its last path segment.
     */
    private fun sendToChecker(url: String) {
        Log.d("VideoLoseInfo", "Url resource: $url")
        if (url.isVideoFormat()) {
            val urlInfo = UrlInfo(url, name = url.lastPathSegment())
            callback?.sendUrlInfo(urlInfo)
        }
    }

    companion object {
        private const val TAG = "BrowserClient"
    }
}
