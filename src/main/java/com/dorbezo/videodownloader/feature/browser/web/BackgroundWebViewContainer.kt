/*
 * Runs a hidden WebView that, after resource loading goes quiet for about a second, runs a script
 * mapping each matched title's text to its link's href and passes the JSON to JavaMethod.getMap.
 * Each onLoadResource call starts a new delayed check with a fresh taskId. Only the latest check
 * still matches when it fires, so earlier ones return without running the script.
 */
package com.dorbezo.videodownloader.feature.browser.web

import android.os.Handler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorbezo.videodownloader.feature.browser.widget.settings.ConfigurationWebViewSettings
import java.util.UUID

class BackgroundWebViewContainer(val backgroundWebView: WebView) {

    /**
     * Starts empty, and a check can only run after checkDelay has stored a UUID here.
     */
    private var taskId = ""

    companion object {
        const val TAG = "BackgroundWebViewTag"
    }

    init {
        ConfigurationWebViewSettings(backgroundWebView)
        backgroundWebView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView?, url: String?) {
                checkDelay()
            }
        }
    }

    fun check(taskId: String) {
        // Перевіряємо, чи поточний taskId відповідає переданому taskId.
        // Якщо ні, нічого не робимо.
        if (taskId != this.taskId) return

        // Виконуємо JavaScript, який повертає посилання.
        backgroundWebView.loadUrl(
            "javascript:var FunctionOne = function () {var links = document.getElementsByClassName('bg-blue leading-normal');" +
                    "var titles = document.getElementsByClassName('w-1/2 truncate');" +
                    "var videoSources = {};for(var i=0;i<links.length; i++){var videoSrc = links[i].href;videoSources[titles[i].innerHTML]=links[i].href;}" +
                    "var forAndroid = JSON.stringify(videoSources);JavaMethod.getMap(forAndroid);};FunctionOne();"
        )
    }

    fun checkDelay() {
        val taskId = UUID.randomUUID().toString()
        this.taskId = taskId
        // Handler() binds to the calling thread's Looper, so checkDelay must be called on a thread
        // that has one.
        Handler().postDelayed({
            // Passes the local taskId, not the field, so any later checkDelay call makes this
            // check a no-op.
            check(taskId)
        }, 1000)
    }
}
