/*
 * Extends OnCallbackWeb with callbacks for URL info, screenshot bitmaps, lists of UrlResult, and
 * page start and finish with their URL, title or favicon.
 */
package com.dorbezo.videodownloader.feature.browser.callback

import android.graphics.Bitmap
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo

interface OnCallbackClient : OnCallbackWeb {
    fun sendUrlInfo(urlInfo: UrlInfo)
    fun updateScreenshot(bitmap: Bitmap)
    fun foundYoutubeVideos(resultsList: List<UrlResult>)
    fun onPageFinished(title: String, url: String)
    fun onPageStarted(url: String?, favicon: Bitmap?)
}
