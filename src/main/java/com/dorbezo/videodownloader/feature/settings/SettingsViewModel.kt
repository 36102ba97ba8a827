/*
 * Gives the settings screen one place to read and write its preferences. searchEngine and loadPath
 * have no backing fields: their getters and setters forward to SearchEngineRepository and to the
 * app-wide MediaLibraryManager, so each read goes back to the store. The user path passes through
 * the same manager. Network type records are exposed as LiveData, with insert and delete-all
 * handed to GlobalNetworkTypeRepository.
 */
package com.dorbezo.videodownloader.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.db.entity.GlobalNetworkType
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.feature.searchengine.SearchEngine
import com.dorbezo.videodownloader.repository.GlobalNetworkTypeRepository
import com.dorbezo.videodownloader.repository.MediaLibraryManager
import com.dorbezo.videodownloader.repository.SearchEngineRepository

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val searchEngineRepository = SearchEngineRepository(application)
    /**
     * Taken from the App's container instead of created here, so the path and gallery setting are
     * shared with other holders of that manager. The cast throws if the application is not App.
     */
    private val mediaLibraryManager: MediaLibraryManager = (application as App).appContainer.mediaLibraryManager
    private val globalNetworkTypeRepository = GlobalNetworkTypeRepository(application)
    val allGlobalNetworkType: LiveData<List<GlobalNetworkType>> = globalNetworkTypeRepository.allGlobalNetworkType

    var searchEngine: SearchEngine
        set(value) {
            searchEngineRepository.setSearchEngine(value)
        }
        get() = searchEngineRepository.getSearchEngine()

    var loadPath: LoadPath
        set(value) {
            mediaLibraryManager.setLoadPath(value)
        }
        get() = mediaLibraryManager.getLoadPath()

    fun getUserPath(): String? = mediaLibraryManager.getUserPath()

    fun setUserPath(userPath: String) {
        mediaLibraryManager.setUserPath(userPath)
    }

    fun insert(globalNetworkType: GlobalNetworkType) {
        globalNetworkTypeRepository.insert(globalNetworkType)
    }

    fun deleteAllGlobalNetworkType() {
        globalNetworkTypeRepository.deleteAllGlobalNetworkType()
    }
}
