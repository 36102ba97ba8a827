/*
 * Exposes the stored downloaded-video records as LiveData and changes them without blocking the
 * calling thread. The DAO comes from the shared DownloadVideoDatabase instance when the repository
 * is constructed. Each write method starts a new one-shot AsyncTask whose doInBackground passes
 * its first argument to the matching DAO call. Tasks started with execute() go to AsyncTask's
 * serial executor, so writes queued in order run in that order.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.db.dao.VideoDownloadedDao
import com.dorbezo.videodownloader.db.entity.VideoDownloaded

class VideoDownloadedRepository(application: Application) {
    private val videoDownloadedDao: VideoDownloadedDao
    val allVideoDownloaded: LiveData<List<VideoDownloaded>>

    init {
        // The !! makes construction fail with a NullPointerException if getInstance returns null.
        val database = DownloadVideoDatabase.getInstance(application.applicationContext)!!
        videoDownloadedDao = database.videoDownloadedDao()
        // The list is requested once here, and every observer shares that same LiveData.
        allVideoDownloaded = videoDownloadedDao.getAllVideoDownloaded()
    }

    fun insert(videoDownloaded: VideoDownloaded) {
        // A new task is built per call because an AsyncTask instance can execute only once.
        InsertVideoDownloadedAsyncTask(videoDownloadedDao).execute(videoDownloaded)
    }

    fun deleteAllVideoDownloaded() {
        DeleteAllVideoDownloadedAsyncTask(
            videoDownloadedDao
        ).execute()
    }

    /**
     * The whole list travels as the single vararg element and is read back as params[0].
     */
    fun deleteVideoDownloaded(list: List<VideoDownloaded>) {
        DeleteVideoDownloadedAsyncTask(
            videoDownloadedDao
        ).execute(list)
    }

    private class InsertVideoDownloadedAsyncTask(val videoDownloadedDao: VideoDownloadedDao) :
        AsyncTask<VideoDownloaded?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: VideoDownloaded?) {
            // Only the first argument is used, and a null item throws on the background thread.
            videoDownloadedDao.insert(params[0]!!)
        }

    }

    private class DeleteAllVideoDownloadedAsyncTask(val videoDownloadedDao: VideoDownloadedDao) :
        AsyncTask<Unit?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: Unit?) {
            videoDownloadedDao.deleteAllVideoDownloaded()
        }

    }

    private class DeleteVideoDownloadedAsyncTask(val videoDownloadedDao: VideoDownloadedDao) :
        AsyncTask<List<VideoDownloaded?>, Unit?, Unit?>() {
        override fun doInBackground(vararg params: List<VideoDownloaded?>) {
            videoDownloadedDao.deleteVideoDownloaded(params[0])
        }
    }

}
