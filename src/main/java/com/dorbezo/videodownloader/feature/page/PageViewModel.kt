/*
 * Wraps the repository's LiveData of tabs, turning each emitted WebTab list into a list of
 * WebTabContainer for the UI. Insert and delete calls are forwarded to the repository unchanged.
 * The repository is taken from the App's appContainer at construction.
 */
package com.dorbezo.videodownloader.feature.page

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.feature.page.adapter.WebTabContainer
import com.dorbezo.videodownloader.repository.WebTabRepository

class PageViewModel(application: Application) : AndroidViewModel(

    application ) {

    /**
     * The application must be App; any other Application subclass fails this cast with
     * ClassCastException.
     */
    private var webTabRepository: WebTabRepository = (application as App).appContainer.webTabRepository
    private var allWebTab: LiveData<List<WebTab>> = webTabRepository.allWebTab

    private var allWebTabContainer: LiveData<List<WebTabContainer>>? = null

    fun getAllWebTab(): LiveData<List<WebTabContainer>> {
        // Built on the first call; every later call gets the same LiveData, so an observer
        // removed from it is really gone.
        return allWebTabContainer ?: Transformations.switchMap(allWebTab) { webTabList ->
            MutableLiveData<List<WebTabContainer>>().also { allWebContainer ->
                val webContainerList = mutableListOf<WebTabContainer>()
                // Each emission builds a fresh list with one container per tab, in the same order.
                // An empty tab list yields an empty container list.
                webTabList.forEach {
                    webContainerList.add(WebTabContainer(it, getApplication()))
                }
                // The value is set before switchMap subscribes to this new MutableLiveData, so it
                // is delivered as soon as the switch happens.
                allWebContainer.value = webContainerList
            }
        }.also { allWebTabContainer = it }
    }

    fun insert(webTab: WebTab) {
        webTabRepository.insert(webTab)
    }

    fun deleteWebTab(webTab: WebTab) {
        webTabRepository.deleteWebTab(webTab)
    }


    /**
     * Called from PageFragment's close-all confirmation dialog.
     */
    fun deleteAllWebTab() {
        webTabRepository.deleteAllWebTab()
    }
}
