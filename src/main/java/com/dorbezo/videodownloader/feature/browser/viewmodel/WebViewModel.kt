/*
 * Gives the browser one ViewModel for writing history items, video progress, url info and url
 * results, with each call passed straight to its repository. Four repositories are built here from
 * the application, while the web tab repository comes from the App's appContainer, so the
 * Application must be an App. allUrlResult exposes the url result repository's LiveData for
 * observers.
 */
package com.dorbezo.videodownloader.feature.browser.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.db.entity.HistoryItem
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.db.entity.VideoProgress
import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.repository.HistoryRepository
import com.dorbezo.videodownloader.repository.UrlResultRepository
import com.dorbezo.videodownloader.repository.VideoProgressRepository
import com.dorbezo.videodownloader.repository.WebTabRepository
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepository

class WebViewModel(application: Application) : AndroidViewModel(application) {

    private val historyRepository = HistoryRepository(application)
    private val videoProgressRepository = VideoProgressRepository(application)
    private val urlInfoRepository = UrlInfoRepository(application)
    private val urlResultRepository = UrlResultRepository(application)
    private val webTabRepository: WebTabRepository = (application as App).appContainer.webTabRepository

    val allUrlResult: LiveData<List<UrlResult>> = urlResultRepository.allUrlResult

    //History
    fun insert(historyItem: HistoryItem) = historyRepository.insert(historyItem)

    //VideoProgressDb
    fun update(videoProgress: VideoProgress) = videoProgressRepository.update(videoProgress)
    /**
     * These insert overloads are chosen by the Kotlin type of the argument, so passing a
     * VideoProgress, UrlInfo, UrlResult or HistoryItem reaches a different repository.
     */
    fun insert(videoProgress: VideoProgress) = videoProgressRepository.insert(videoProgress)

    //UrlInfoDb
    fun insert(urlInfo: UrlInfo) = urlInfoRepository.insert(urlInfo)
    fun insert(urlResult: UrlResult) = urlResultRepository.insert(urlResult)

    fun insert(allUrlInfo: List<UrlInfo>) = urlInfoRepository.insert(allUrlInfo)
    /**
     * On the JVM, List<UrlInfo> and List<UrlResult> erase to the same List type, so a second
     * insert(List) overload would clash with the one above and needs its own name.
     */
    fun insertAllUrlResult(allUrlResult: List<UrlResult>) = urlResultRepository.insert(allUrlResult)

    fun deleteAllUrlInfo() = urlInfoRepository.deleteAllUrlInfo()
    fun deleteAllUrlResult() = urlResultRepository.deleteAllUrlResult()

    fun updateWebTab(webTab: WebTab) = webTabRepository.updateWebTab(webTab)
}
