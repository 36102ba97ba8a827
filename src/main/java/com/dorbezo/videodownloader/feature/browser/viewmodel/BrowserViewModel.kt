/*
 * Holds the currently shown WebHolder as observable state, starting as null until setCurrentHolder
 * is first called; setting the value requires the main thread.
 */
package com.dorbezo.videodownloader.feature.browser.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dorbezo.videodownloader.feature.browser.web.WebHolder

class BrowserViewModel : ViewModel() {

    private val currentHolder = MutableLiveData<WebHolder?>(null)
    val currentHolderLiveData: LiveData<WebHolder?> = currentHolder

    fun setCurrentHolder(webHolder: WebHolder) {
        currentHolder.value = webHolder
    }
}
