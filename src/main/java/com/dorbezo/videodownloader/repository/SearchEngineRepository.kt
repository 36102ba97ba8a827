/*
 * Saves the user's chosen search engine as its string value in SharedPreferencesHelper and reads
 * it back as the enum. Reading maps each known value to its engine. A missing key or any
 * unrecognised string gives GOOGLE, so the caller always gets a usable engine.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application

import com.dorbezo.videodownloader.feature.searchengine.SearchEngine
import com.dorbezo.videodownloader.sharedpreferences.SharedPreferencesHelper

class SearchEngineRepository(
    application: Application
) {
    companion object {
        private const val KEY_SEARCH_ENGINE = "key_search_engine"
    }

    fun setSearchEngine(searchEngine: SearchEngine) {
        // Only the string value is stored, so renaming an engine's value orphans saved choices,
        // which then read back as GOOGLE.
        SharedPreferencesHelper.setString(KEY_SEARCH_ENGINE, searchEngine.value)
    }

    fun getSearchEngine(): SearchEngine {
        return when (SharedPreferencesHelper.getString(KEY_SEARCH_ENGINE)) {
            SearchEngine.GOOGLE.value -> SearchEngine.GOOGLE
            SearchEngine.BING.value -> SearchEngine.BING
            SearchEngine.YAHOO.value -> SearchEngine.YAHOO
            SearchEngine.BAIDU.value -> SearchEngine.BAIDU
            SearchEngine.YANDEX.value -> SearchEngine.YANDEX
            else -> SearchEngine.GOOGLE
        }
    }
}
