/*
 * Exposes the stored web tabs and URL results as LiveData for observers and forwards tab inserts,
 * tab deletes and UrlInfo inserts to their repositories. The tab repository is taken from the
 * App's shared appContainer, while the URL info and URL result repositories are created per
 * ViewModel. Both LiveData properties are assigned only in the init block and can't be reassigned
 * from outside.
 */
package com.dorbezo.videodownloader.feature.browser.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.repository.UrlResultRepository
import com.dorbezo.videodownloader.repository.WebTabRepository
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepository

class BoxViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException if the Application isn't App.
     */
    private var webTabRepository: WebTabRepository = (application as App).appContainer.webTabRepository
    private val urlInfoRepository = UrlInfoRepository(application)
    private var urlResultRepository: UrlResultRepository

    var allUrlResult: LiveData<List<UrlResult>>
        private set
    var allWebTab: LiveData<List<WebTab>>
        private set

    fun insert(webTab: WebTab) {
        webTabRepository.insert(webTab)
    }

    fun deleteWebTab(webTab: WebTab) {
        webTabRepository.deleteWebTab(webTab)
    }

    fun insert(urlInfo: UrlInfo) {
        urlInfoRepository.insert(urlInfo)
    }

    fun insert(list: List<UrlInfo>) {
        urlInfoRepository.insert(list)
    }

    /**
     * Runs after the property initializers above, so webTabRepository is already set when
     * allWebTab is read.
     */
    init {
        urlResultRepository = UrlResultRepository(application)
        allWebTab = webTabRepository.allWebTab
        allUrlResult = urlResultRepository.allUrlResult
    }
}
