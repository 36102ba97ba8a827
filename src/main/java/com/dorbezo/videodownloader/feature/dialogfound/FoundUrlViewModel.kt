/*
 * Turns stored found-URL records into list items for the dialog and moves chosen items into the
 * download queue when storage allows. Repository records are mapped by getAllFoundUrlItemData into
 * a shared list, which actionDownloadAll reads later. Both entry points end in
 * checkFreeSpaceAndAddToLoad. It either writes VideoProgress rows, deletes the matching UrlInfo
 * rows and raises the close flag, or raises the no-free-space flag for the dialog to show.
 */
package com.dorbezo.videodownloader.feature.dialogfound

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.db.entity.VideoProgress
import com.dorbezo.videodownloader.feature.dialogfound.adapter.FoundUrlItemData
import com.dorbezo.videodownloader.repository.VideoProgressRepository
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepository
import com.dorbezo.videodownloader.util.StorageUtil

class FoundUrlViewModel(application: Application) : AndroidViewModel(application) {

    private var videoProgressRepository = VideoProgressRepository(application)
    private val urlInfoRepository = UrlInfoRepository(application)

    private var mediaLibraryManager = (application as App).appContainer.mediaLibraryManager

    private val allUrlInfo: LiveData<List<UrlInfo>>

    private val showDialogNotFreeSpace = MutableLiveData(false)


    /**
     * Rebuilt in place on every repository emission and returned as the mapped value itself, so
     * the dialog and actionDownloadAll share one instance.
     */
    private val listFoundUrlInfo = arrayListOf<FoundUrlItemData>()
    private val closeDialog = MutableLiveData(false)

    init {
        allUrlInfo = urlInfoRepository.getAllUrlInfo()
        Log.d("DialogFoundInfo", "init")
    }

    val closeDialogLiveData: LiveData<Boolean>
        get() = closeDialog

    /**
     *  close the dialog once urls are added to the download order
     *  */
    fun setCloseDialog(close: Boolean) {
        closeDialog.value = close
    }

    /**
     *  available free space less than all contents size
     *  */
    val dialogNotFreeSpaceLiveData: LiveData<Boolean>
        get() {
            return showDialogNotFreeSpace
        }

    fun showDialogNotFreeSpace(show: Boolean) {
        showDialogNotFreeSpace.value = show
    }

    fun insert(videoProgress: VideoProgress) {
        videoProgressRepository.insert(videoProgress)
    }

    fun insert(listVideoProgress: List<VideoProgress>) {
        videoProgressRepository.insert(listVideoProgress)
    }

    fun deleteListUrlInfo(list: List<UrlInfo>) {
        urlInfoRepository.delete(list)
    }

    fun update(videoProgress: VideoProgress) {
        videoProgressRepository.update(videoProgress)
    }

    fun getUserPath(): String {
        // The !! throws when the manager has no path; checkFreeSpaceAndAddToLoad catches that and
        // treats free space as unknown.
        return mediaLibraryManager.getUserPath()!!
    }

    fun getAllFoundUrlItemData(): LiveData<List<FoundUrlItemData>> {
        // Transformations.map runs only while its result is observed, so listFoundUrlInfo stays
        // empty until the dialog subscribes.
        return Transformations.map(allUrlInfo) { listUrlInfo ->
            listFoundUrlInfo.clear()
            listUrlInfo.forEach { urlInfo -> listFoundUrlInfo.add(FoundUrlItemData(urlInfo)) }
            listFoundUrlInfo
        }
    }

    fun actionDownloadAll() {
        // With nothing mapped yet, download-all does nothing at all, not even the space check.
        if (listFoundUrlInfo.isNotEmpty()) {
            checkFreeSpaceAndAddToLoad(listFoundUrlInfo)
        }
    }

    fun checkFreeSpaceAndAddToLoad(urlInfo: FoundUrlItemData) {
        checkFreeSpaceAndAddToLoad(listOf(urlInfo))
    }

    private fun checkFreeSpaceAndAddToLoad(listUrlInfo: List<FoundUrlItemData>) {
        // Any failure, including a missing user path, becomes -1.0, which the when below treats as
        // unknown space and queues the items anyway.
        val availableFreeSpace = try {
            StorageUtil.getAvailableMemorySizeMethod(getUserPath())
        } catch (e: Throwable) {
            Log.d("LoadError", "Can't check free space:", e)
            -1.0
        }
        when {
            //can't recognize free space
            availableFreeSpace == -1.0 -> {
                addToLoad(listUrlInfo)
            }
            // Needs strictly more free space than the summed item sizes. With 500.0 free, items of
            // 200.0 and 250.0 (450.0) are queued. Items of 300.0 and 250.0 (550.0), or a sum of
            // exactly 500.0, show the no-space dialog instead.
            availableFreeSpace > sumSizeContent(listUrlInfo) -> {
                addToLoad(listUrlInfo)
            }
            else -> {
                showDialogNotFreeSpace(true)
            }
        }
    }

    /**
     * An empty list sums to 0.0.
     */
    private fun sumSizeContent(listUrlInfo: List<FoundUrlItemData>): Double {
        var sizeContent = 0.0
        listUrlInfo.forEach {
            sizeContent += it.size
        }
        return sizeContent
    }

    /**
     * Queues the items as VideoProgress rows and removes them from the found list. It then sets
     * the flag the dialog observes so that the dialog dismisses itself.
     */
    private fun addToLoad(listUrlInfo: List<FoundUrlItemData>) {
        insert(convertToListVideoProgress(listUrlInfo))
        deleteListUrlInfo(convertToListUrlInfo(listUrlInfo))
        setCloseDialog(true)
    }

    private fun convertToListUrlInfo(listFoundUrlInfo: List<FoundUrlItemData>): List<UrlInfo> {
        val listUrlInfo = arrayListOf<UrlInfo>()
        listFoundUrlInfo.forEach {
            listUrlInfo.add(UrlInfo(it))
        }
        return listUrlInfo
    }

    private fun convertToListVideoProgress(listFoundUrlInfo: List<FoundUrlItemData>): ArrayList<VideoProgress> {
        val listVideoProgress = arrayListOf<VideoProgress>()
        listFoundUrlInfo.forEach {
            listVideoProgress.add(VideoProgress(it))
        }
        return listVideoProgress
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("DialogFoundInfo", "onCleared")
    }
}
