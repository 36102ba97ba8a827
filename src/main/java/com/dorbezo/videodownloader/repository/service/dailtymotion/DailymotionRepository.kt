/*
 * Turns a Dailymotion URL into direct MP4 links by loading a third-party processing page in an
 * off-screen WebView and scraping it. searchVideoFile wires the pieces together: a WebViewClient
 * that keeps navigation on the service host and injects a script, the script reporting links
 * through the JavaMethod bridge, and a callback that saves them as UrlInfo rows through
 * UrlInfoRepository. Results arrive asynchronously, after searchVideoFile has returned.
 * writeResponseBodyToDisk separately copies a streamed body into a new MP4 file.
 */
package com.dorbezo.videodownloader.repository.service.dailtymotion

import android.app.Application
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.browser.choicelogic.Service
import com.dorbezo.videodownloader.feature.browser.widget.settings.ConfigurationWebViewSettings
import com.dorbezo.videodownloader.feature.navigate.UserAgentHolder
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepository
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody

class DailymotionRepository {

    private val urlInfoRepository: UrlInfoRepository = UrlInfoRepository(App.getInstance())

    companion object {
        private const val TAG = "DailymotionRepository"
        private const val SERVICE_HOST = "9xbuddy.org"
    }

    private fun isServiceHost(url: String?): Boolean {
        val host = Uri.parse(url ?: return false).host ?: return false
        return host == SERVICE_HOST || host.endsWith(".$SERVICE_HOST")
    }

    /**
     * Creates and configures a WebView, so it must run on the main thread; it never suspends and
     * returns once loading starts.
     */
    suspend fun searchVideoFile(targetUrl: String) {
        val url = "https://9xbuddy.org/process?url=${URLEncoder.encode(targetUrl, "UTF-8")}"
        val webView = WebView(App.applicationContext())
        ConfigurationWebViewSettings(webView)
        // The name "JavaMethod" must match the object the injected script calls.
        webView.addJavascriptInterface(
            NinexbuddyScriptInterface(
                object : NinexbuddyScriptInterface.ICallback {
                    override fun returnData(array: Array<String?>) {
                        // Bridge calls arrive on a WebView background thread, so the database work
                        // moves to an IO coroutine in GlobalScope, which no screen lifecycle
                        // cancels.
                        GlobalScope.launch(Dispatchers.IO) {
                            val list = ArrayList<UrlInfo>()
                            array.forEach {
                                // Entries can be null because the script's array starts with
                                // unfilled slots ahead of the pushed links, so these are skipped.
                                if (it != null)
                                    list.add(
                                        UrlInfo(
                                            url = it,
                                            name = "Dailymotion${UUID.randomUUID()}",
                                            service = Service.DAILYMOTION.ordinal
                                        )
                                    )
                            }

                            log("Target site: $url", TAG)
                            // Each script run can report the same links again, and every non-empty
                            // result is inserted under fresh random names.
                            if (list.isNotEmpty()) {
                                list.forEach {
                                    log(it.url, TAG)
                                }
                                urlInfoRepository.insert(list)
                            }
                        }
                    }
                }
            ),
            "JavaMethod"
        )

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning true stops the WebView from following the link, so only navigations on
                // the service host go ahead.
                return !isServiceHost(url)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                UserAgentHolder.VALUE = view?.settings?.userAgentString.toString()

                log("Called onLoadResource", TAG)
                // onLoadResource fires for every resource, so the script below is injected again
                // and again while the page is on the service host.
                if (!isServiceHost(view?.url)) {
                    return
                }
                // Collects the MP4 links from the result page and hands them to JavaMethod.receiveData
                view?.loadUrl(
                    "" +
                            "javascript:var FunctionOne = function () {" +
                            "var objects = document.getElementsByClassName('px-3 py-3 pb-5');\n" +
                            "\n" +
                            "if (objects !== null) {\n" +
                            "var videoSources = new Array(objects.length);\n" +
                            "for(var i = 0; i < objects.length; i++) {\n" +
                            "if (objects[i].children[0].children[0].innerText == \"MP4\") {\n" +
                            "videoSources.push(objects[i].children[1].children[0].href);" +
                            "}\n" +
                            "}\n" +
                            "JavaMethod.receiveData(videoSources);" +
                            "}\n" +
                            "\n" +
                            "};FunctionOne();"
                )
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                log("" + consoleMessage?.message(), TAG)
                return super.onConsoleMessage(consoleMessage)
            }
        }
        // This load starts the resource callbacks that drive the scraping.
        webView.loadUrl(url)
        log("User agent: ${webView.settings.userAgentString}", TAG)
    }

    /**
     * Copies the body 4096 bytes at a time into a new randomly named file in the app's external
     * files directory.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody) {
        try {
            val file = File(
                App.applicationContext().getExternalFilesDir(""),
                "DailymotionFile${UUID.randomUUID()}.mp4"
            )
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val buffer = ByteArray(4096)
                var fileSizeDownloaded: Long = 0
                // OkHttp reports -1 when the length is unknown, which only affects the progress
                // log.
                val fileSize: Long = body.contentLength()
                inputStream = body.byteStream()
                outputStream = FileOutputStream(file)
                while (true) {
                    val read: Int = inputStream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                    fileSizeDownloaded += read.toLong()
                    Log.d(TAG, "file download: $fileSizeDownloaded of $fileSize")
                }
                outputStream.flush()
            } catch (e: Throwable) {
                e.printStackTrace()
                // The error is printed and rethrown, and the finally block still closes each
                // stream that was opened.
                throw e
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (exception: IOException) {
            exception.printStackTrace()
            throw exception
        }
    }

}
