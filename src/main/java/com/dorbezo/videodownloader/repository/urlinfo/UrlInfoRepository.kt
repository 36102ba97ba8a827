/*
 * Forwards every call to the process-wide UrlInfoRepositorySingleton, so all instances share one
 * list; the application argument is not used.
 */
package com.dorbezo.videodownloader.repository.urlinfo

import android.app.Application

class UrlInfoRepository(application: Application) {

    private val urlInfoRepositorySingleton = UrlInfoRepositorySingleton

    fun insert(urlInfo: UrlInfo) {
        urlInfoRepositorySingleton.insert(urlInfo)
    }

    fun insert(list: List<UrlInfo>) {
        urlInfoRepositorySingleton.insert(list)
    }

    fun deleteAllUrlInfo() {
        urlInfoRepositorySingleton.deleteAllUrlInfo()
    }

    /**
     * Every caller gets the same LiveData.
     */
    fun getAllUrlInfo() = urlInfoRepositorySingleton.getAllUrlInfo()

    fun delete(list: List<UrlInfo>) {
        urlInfoRepositorySingleton.delete(list)
    }
}
