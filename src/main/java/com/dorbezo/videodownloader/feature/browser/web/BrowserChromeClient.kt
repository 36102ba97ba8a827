/*
 * Passes WebView chrome events to an optional OnCallbackChromeClient: new-window requests,
 * progress, titles and the current URL. When a title arrives for a URL that passes
 * isCorrectURLFor9xbuddy, the callback is asked to load a 9xbuddy process page for it in the
 * background. When an icon arrives, it is saved as a PNG in the cache directory and the stored
 * historyItem is reported. After that, blockAddHistory stays true until setBlockAddHistory(false)
 * is called.
 */
package com.dorbezo.videodownloader.feature.browser.web

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.HistoryItem
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.browser.callback.OnCallbackChromeClient
import com.dorbezo.videodownloader.feature.browser.choicelogic.correctVKLink
import com.dorbezo.videodownloader.feature.browser.choicelogic.isCorrectURLFor9xbuddy
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder

class BrowserChromeClient(
    callback: OnCallbackChromeClient? = null
) : WebChromeClient() {

    companion object {
        private const val TAG = "BrowserChromeClient"
    }

    private var callback: OnCallbackChromeClient? = callback

    private var blockAddHistory = false
    private var historyItem: HistoryItem? = null

    fun setBlockAddHistory(block: Boolean) {
        blockAddHistory = block
    }

    fun setHistoryItem(item: HistoryItem) {
        historyItem = item
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        if (resultMsg != null) {
            callback?.openInNewTab(resultMsg, isDialog, isUserGesture)
        }
        // Returning true tells WebView a new window is coming, and the callback must deliver it
        // through resultMsg, which happens only when resultMsg is non-null.
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        callback?.progress(newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        callback?.receivedTitle(view, title)
        if (view != null) {
            if (view.url != null) {
                val currentUrl = view.url!!
                Log.d("UrlInfo", "Chrome11111: $currentUrl")
                callback?.currentUrl(currentUrl)

                // A URL that passes this check is also rewritten by correctVKLink and loaded in
                // the background as the url parameter of a 9xbuddy process page.
                if (currentUrl.isCorrectURLFor9xbuddy()) {
                    val correctedUrl = currentUrl.correctVKLink()
                    // URLEncoder makes the URL a safe query value, so "a?b=1&c=2" becomes
                    // "a%3Fb%3D1%26c%3D2" and its parts don't leak into 9xbuddy's own parameters.
                    callback?.loadInBackground("https://9xbuddy.org/process?url=${URLEncoder.encode(correctedUrl, "UTF-8")}")
                }
            }
        }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        super.onReceivedIcon(view, icon)
        if (!blockAddHistory) {

            // empty icon path unless the icon gets saved
            var pathIcon = ""
            // If any of these is missing, pathIcon stays empty, but the history item is still
            // reported below.
            if (icon != null && view != null && view.context?.cacheDir != null && historyItem?.url != null) {
                try {
                    Uri.parse(historyItem?.url).host?.let { log(it, "testich") }
                    // create an image file
                    val file = File(
                        view.context.cacheDir,
                        "icon_" + Uri.parse(historyItem?.url).host
                    )
                    // use closes the stream even if compress throws. For PNG the quality value has
                    // no effect, since PNG is lossless.
                    FileOutputStream(file).use { out ->
                        icon.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    pathIcon = file.path

                } catch (e: IOException) {
                    // On failure pathIcon stays empty, because it is only set once the write
                    // succeeds.
                    e.printStackTrace()
                }
            }
            // With no historyItem, nothing is reported and the block stays off, so the next icon
            // tries again.
            historyItem?.let {
                it.icon = pathIcon
                callback?.addHistoryItem(it)
                // This blocks further reports for this client until setBlockAddHistory(false)
                // resets it.
                blockAddHistory = true
            }
        }
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        /*create bitmap*/
        val defaultVideoPoster = super.getDefaultVideoPoster()
        // Falls back to the app's placeholder drawable only when the WebView gives no poster of
        // its own.
        if (defaultVideoPoster == null) {
            return BitmapFactory.decodeResource(
            App.applicationContext().resources,
            R.drawable.ic_video_placeholderdddd
            )
        }

        return defaultVideoPoster
    }

}
