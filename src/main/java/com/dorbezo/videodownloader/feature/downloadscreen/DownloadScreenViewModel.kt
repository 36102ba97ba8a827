/*
 * Gives the download screen one access point to stored progress records, downloaded videos and
 * network type settings, each handled by its own repository. It also exposes the media library
 * manager's load and user paths. The manager is taken from the application's container, so the
 * application must be an App instance or construction fails. The progress LiveData is fetched once
 * when the view model is created, and every caller of getAllVideoProgress shares it. The three
 * insert overloads are chosen by argument type, and each passes the entity straight to the
 * matching repository.
 */
package com.dorbezo.videodownloader.feature.downloadscreen

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.db.entity.GlobalNetworkType
import com.dorbezo.videodownloader.db.entity.VideoDownloaded
import com.dorbezo.videodownloader.db.entity.VideoProgress
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.repository.GlobalNetworkTypeRepository
import com.dorbezo.videodownloader.repository.MediaLibraryManager
import com.dorbezo.videodownloader.repository.VideoDownloadedRepository
import com.dorbezo.videodownloader.repository.VideoProgressRepository

class DownloadScreenViewModel(application: Application) : AndroidViewModel(application) {

    private val videoProgressRepository: VideoProgressRepository =
        VideoProgressRepository(application)
    private val videoDownloadedRepository: VideoDownloadedRepository =
        VideoDownloadedRepository(application)
    private val globalNetworkTypeRepository: GlobalNetworkTypeRepository =
        GlobalNetworkTypeRepository(application)

    private val mediaLibraryManager: MediaLibraryManager =
        (application as App).appContainer.mediaLibraryManager

    private val allVideoProgress: LiveData<List<VideoProgress>> =
        videoProgressRepository.allVideoProgress

    fun insert(videoProgress: VideoProgress) {
        videoProgressRepository.insert(videoProgress)
    }

    fun getAllVideoProgress() = allVideoProgress

    fun deleteAllVideoProgress() {
        videoProgressRepository.deleteAllVideoProgress()
    }

    fun getLoadPath(): LoadPath = mediaLibraryManager.getLoadPath()

    fun getUserPath(): String? = mediaLibraryManager.getUserPath()

    fun insert(globalNetworkType: GlobalNetworkType) {
        globalNetworkTypeRepository.insert(globalNetworkType)
    }

    fun insert(videoDownloaded: VideoDownloaded) {
        videoDownloadedRepository.insert(videoDownloaded)
    }
}
