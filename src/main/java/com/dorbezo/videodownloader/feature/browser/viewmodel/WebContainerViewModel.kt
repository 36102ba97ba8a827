package com.dorbezo.videodownloader.feature.browser.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.repository.SearchEngineRepository
import java.util.UUID

class WebContainerViewModel(application: Application) : AndroidViewModel(application) {

    private val searchEngineRepository: SearchEngineRepository = SearchEngineRepository(application)

    val createDefaultTab: MutableLiveData<WebTab?> = MutableLiveData(null)

    val referer = MutableLiveData<String?>(null)

    fun createDefaultTab() {
        val defaultUrlSearchEngine = generateUrl()
        val webTab = WebTab(
            "Name", defaultUrlSearchEngine, UUID.randomUUID().toString()
        )
        createDefaultTab.value = webTab
    }

    fun setReferer(url: String) {
        referer.value = url
    }

    /**
     * A pending referer takes priority over the search engine and is cleared once used, so only
     * the next default tab opens it. Later tabs get the search engine value.
     */
    private fun generateUrl(): String {
        var value = referer.value
        val searchEngine = searchEngineRepository.getSearchEngine().value
        if (value != null) {
            referer.value = null
        } else {
            value = searchEngine
        }
        return value
    }
}
