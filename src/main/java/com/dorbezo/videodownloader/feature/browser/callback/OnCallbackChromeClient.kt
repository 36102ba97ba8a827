/*
 * Extends OnCallbackWeb with callbacks that carry URL info, history items, lists of UrlResult,
 * page titles, an Int progress value, the current URL, and a URL to load in the background.
 */
package com.dorbezo.videodownloader.feature.browser.callback

import android.webkit.WebView
import com.dorbezo.videodownloader.db.entity.HistoryItem
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo

interface OnCallbackChromeClient: OnCallbackWeb {
    fun sendUrlInfo(urlInfo: UrlInfo)
    fun addHistoryItem(historyItem: HistoryItem)
    fun loadInBackground(url: String)
    fun foundYoutubeVideos(resultsList: List<UrlResult>)
    fun receivedTitle(view: WebView?, title: String?)
    fun progress(progressInt: Int)
    fun currentUrl(url: String)
}
