/*
 * Exposes stored video-progress records as LiveData and changes them through the DAO from the
 * shared DownloadVideoDatabase instance. Single inserts, list inserts, updates and delete-all each
 * run in a fresh one-shot AsyncTask that forwards its first argument to the DAO. Deleting one
 * record calls the DAO directly on the caller's thread instead. The class also holds a private
 * MutableLiveData slot, pullLoad, that init clears and setPull overwrites.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.db.dao.VideoProgressDao
import com.dorbezo.videodownloader.db.entity.VideoProgress

class VideoProgressRepository(application: Application){
    private val videoProgressDao: VideoProgressDao
    val allVideoProgress: LiveData<List<VideoProgress>>
    /**
     * Nullable so that it can hold an explicit "nothing set" state before setPull is called.
     */
    private val pullLoad: MutableLiveData<VideoProgress?> = MutableLiveData()

    init {
        // Assigning value uses setValue, which throws off the main thread, so the repository must
        // be constructed on the main thread.
        pullLoad.value = null
        val database = DownloadVideoDatabase.getInstance(application.applicationContext)!!
        videoProgressDao = database.videoProgressDao()
        allVideoProgress = videoProgressDao.getAllVideoProgress()
    }

    fun setPull( videoProgress: VideoProgress){
        // Same main-thread rule as in init; each call replaces the previous record.
        pullLoad.value = videoProgress
    }




    fun insert(videoProgress: VideoProgress) {
        InsertVideoProgressAsyncTask(videoProgressDao).execute(videoProgress)
    }

    fun insert(listVideoProgress: List<VideoProgress>) {
        // This overload passes the list as one unit, so the DAO receives every item in a single
        // call.
        InsertListVideoProgressAsyncTask(videoProgressDao).execute(listVideoProgress)
    }

    fun update(videoProgress: VideoProgress) {
        UpdateVideoProgressAsyncTask(videoProgressDao).execute(videoProgress)
    }

    fun deleteAllVideoProgress() {
        DeleteAllVideoProgressAsyncTask(
            videoProgressDao
        ).execute()
    }

    fun deleteVideoProgress(videoProgress: VideoProgress) {
        // Unlike the other writes, this runs synchronously on whatever thread calls it.
        videoProgressDao.deleteVideoProgress(videoProgress)
    }

    private class InsertVideoProgressAsyncTask(val videoProgressDao: VideoProgressDao) :
        AsyncTask<VideoProgress?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: VideoProgress?) {
            // A null item fails here with a NullPointerException on the background thread.
            videoProgressDao.insert(params[0]!!)
        }

    }

    private class InsertListVideoProgressAsyncTask(val videoProgressDao: VideoProgressDao) :
        AsyncTask<List<VideoProgress?>, Unit?, Unit?>() {
        override fun doInBackground(vararg params: List<VideoProgress?>) {
            videoProgressDao.insert(params[0])
        }
    }

    private class UpdateVideoProgressAsyncTask(val videoProgressDao: VideoProgressDao) :
        AsyncTask<VideoProgress?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: VideoProgress?) {
            videoProgressDao.updateVideoProgress(params[0]!!)
        }

    }

    private class DeleteAllVideoProgressAsyncTask(val videoProgressDao: VideoProgressDao) :
        AsyncTask<Unit?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: Unit?) {
            videoProgressDao.deleteAllVideoProgress()
        }

    }

}
