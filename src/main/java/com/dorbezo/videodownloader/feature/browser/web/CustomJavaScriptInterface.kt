/*
 * Exposes Kotlin methods to scripts injected into pages, which call them with links or JSON found
 * on the page; as @JavascriptInterface methods they run on the WebView's bridge thread, not the
 * main thread. Results leave by two routes: UrlResult lists go to listener.observe, while UrlInfo
 * lists are stored through the repository and then followed by listener.removeWebView.
 * processVideo instead forwards a single string to the listener's checker.
 */
package com.dorbezo.videodownloader.feature.browser.web

import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.extensions.lastPathSegment
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.extensions.toastShort
import com.dorbezo.videodownloader.feature.browser.choicelogic.Service
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepository
import com.dorbezo.videodownloader.util.RemoteFilesUtil
import java.io.IOException
import java.util.UUID
import org.jsoup.Jsoup

class CustomJavaScriptInterface(private val listener: onCallbackScriptInterface) {

    /**
     * removeWebView has an empty default body, so implementers need not override it.
     */
    interface onCallbackScriptInterface {
        fun observe(listFoundUrl: ArrayList<UrlResult>)
        fun removeWebView() {}
        fun sendToChecker(url: String, skipCheck: Boolean = false)
    }

    /**
     * Each interface instance builds its own repository from App.getInstance().
     */
    private val urlInfoRepository = UrlInfoRepository(App.getInstance())

    @JavascriptInterface
    fun showHTML(html: String) {
        toastShort("showHTML")
        val doc = Jsoup.parse(html)
        // This attribute selector matches only elements whose class attribute is exactly "my-4
        // text-center", not elements that merely carry both classes.
        var select = doc.select("div[class=my-4 text-center]")
        select = select.select(".title_1 > a")
    }

    @JavascriptInterface
    fun processVideo(vidData: String, vidID: String) {
        // skipCheck keeps its default of false here.
        listener.sendToChecker(vidData)
    }

    @JavascriptInterface
    fun foundFacebookLinks(array: Array<String>) {
        log("Have object ${array.size}", "FacebookRepository")
        val urlInfoList: ArrayList<UrlInfo> = arrayListOf()
        // Each link becomes a UrlInfo named fb plus a random UUID, with its remote size looked up;
        // a link whose creation or size lookup throws is printed and skipped, and nothing is
        // stored unless one succeeds.
        array.indices.forEach {
            try {
                val urlInfo = UrlInfo(
                    array[it],
                    name = "fb" + UUID.randomUUID() + ".mp4",
                    service = Service.OK.ordinal
                )
                urlInfo.setFixSize(RemoteFilesUtil.getRemoteFilesSize(urlInfo.url))
                urlInfoList.add(urlInfo)
                log(array[it], "FacebookRepository")
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        if (urlInfoList.isNotEmpty()) {
            urlInfoRepository.insert(urlInfoList)
            listener.removeWebView()
        }
    }


    // Receives a JSON object of file name -> url
    @JavascriptInterface
    @Throws(IOException::class)
    fun getMap(jsonData: String?) {
        val mapper = jacksonObjectMapper()
        // Jackson throws on malformed JSON, and the exception reaches the caller. For {"clip.mp4":
        // "u1"}, the loop produces one UrlResult with url u1 and name clip.mp4; an empty object
        // leads to no observe call.
        val jsonMap: Map<String, String> = mapper.readValue(jsonData!!)
        val listUrlResult: ArrayList<UrlResult> = arrayListOf()
        for ((key, value) in jsonMap) {
            listUrlResult.add(UrlResult(value, name = key))
        }
        if (listUrlResult.isNotEmpty()) {
            listener.observe(listUrlResult)
        }
    }

    // Receives a JSON array of urls
    @JavascriptInterface
    @Throws(IOException::class)
    fun getMapRajwapAndDordoz(jsonData: String?) {
        val mapper = jacksonObjectMapper()
        val arrayUrl: ArrayList<String> = mapper.readValue(jsonData!!)
        val listUrlResult: ArrayList<UrlResult> = arrayListOf()
        for (i in arrayUrl.indices) {
            val url = arrayUrl[i]
            Log.d("TagNameInfo", url)
            // Each entry is named by its last path segment; an empty array leads to no observe
            // call.
            listUrlResult.add(UrlResult(url, name = url.lastPathSegment()))
        }

        if (listUrlResult.isNotEmpty()) {
            listener.observe(listUrlResult)
        }
    }

    private var lastOkUrl = ""
    @JavascriptInterface
    fun getMapOk(jsonData: String?) {
        log("Json $jsonData", "OKOKOK")
        // Drops the first and last characters, so "[x]" becomes x.
        var unwrappedJson = jsonData?.substring(1)
        unwrappedJson = unwrappedJson?.substring(0, unwrappedJson.length - 1)
    }

    @JavascriptInterface
    fun foundTikTokLink(quality: String?, link: String?) {
        if (quality != null && link != null) {
            log("Call foundTikTokLink")
            log("quality: $quality")
            log("link: $link")
            // Logs only whether a cookie exists for the link, not the cookie's value.
            log("Cookie after: ${if (CookieManager.getInstance().getCookie(link) != null) "present" else "none"}")
            val list = ArrayList<UrlResult>()
            // The name has no extension: tik_tok. followed by a random UUID.
            list.add(UrlResult(link, name = "tik_tok.${UUID.randomUUID()}", service = Service.TIK_TOK.ordinal))
            listener.observe(list)
        }
    }

    @JavascriptInterface
    fun foundOkLinks(arrayLink: Array<String>, arrayQuality: Array<String>) {
        log("Have object ${arrayLink.size} and q $arrayQuality", "OKOKOK")
        val urlInfoList: ArrayList<UrlInfo> = arrayListOf()
        // Links and qualities are paired by index. With links [a, b] and qualities [hd], a is
        // stored as hd.mp4, while b throws on the missing quality and is printed and skipped.
        arrayLink.indices.forEach {
            try {
                val urlInfo = UrlInfo(
                    arrayLink[it],
                    name = arrayQuality[it] + ".mp4",
                    service = Service.OK.ordinal
                )
                urlInfoList.add(urlInfo)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        if (urlInfoList.isNotEmpty()) {
            urlInfoRepository.insert(urlInfoList)
            listener.removeWebView()
        }
    }
}
