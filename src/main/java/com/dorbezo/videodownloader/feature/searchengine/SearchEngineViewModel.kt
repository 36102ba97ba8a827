/*
 * Exposes the chosen search engine as a property with no stored copy: each read and write goes
 * straight to SearchEngineRepository, built from the application.
 */
package com.dorbezo.videodownloader.feature.searchengine

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.dorbezo.videodownloader.repository.SearchEngineRepository

class SearchEngineViewModel(application: Application) : AndroidViewModel(application) {

    private val searchEngineRepository = SearchEngineRepository(application)

    var searchEngine: SearchEngine
        get() = searchEngineRepository.getSearchEngine()
        set(value) { searchEngineRepository.setSearchEngine(value) }
}
