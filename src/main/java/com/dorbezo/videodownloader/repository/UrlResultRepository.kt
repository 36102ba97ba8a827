/*
 * Stores URL result rows in the shared database and exposes them to the app. Reading is one
 * LiveData list taken from the DAO at construction. Inserting a single item, inserting a whole
 * list and clearing all rows each start a separate AsyncTask. These calls return at once, with no
 * result or completion signal. Concurrent calls may finish in any order.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application
import android.os.AsyncTask

import androidx.lifecycle.LiveData

import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.db.dao.UrlResultDao
import com.dorbezo.videodownloader.db.entity.UrlResult

class UrlResultRepository(
    application: Application
) {

    /**
     * The !! makes construction throw if the database singleton is null.
     */
    private val urlResultDao = DownloadVideoDatabase.getInstance(
        application.applicationContext
    )!!.urlResultDao()

    val allUrlResult: LiveData<List<UrlResult>> = urlResultDao.getAllUrlResult()

    fun insert(urlResult: UrlResult) {
        InsertUrlResultAsyncTask(urlResultDao).execute(urlResult)
    }

    fun insert(list: List<UrlResult>) {
        // The whole list travels as one task argument and reaches the DAO in a single insert call.
        InsertListUrlResultAsyncTask(urlResultDao).execute(list)
    }

    fun deleteAllUrlResult() {
        DeleteAllUrlResultAsyncTask(urlResultDao).execute()
    }

    private class InsertUrlResultAsyncTask(
        val urlResultDao: UrlResultDao
    ) : AsyncTask<UrlResult, Unit, Unit>() {
        override fun doInBackground(vararg param: UrlResult?) {
            // Only the first argument is used; a null one throws on the background thread.
            urlResultDao.insert(param[0]!!)
        }
    }

    private class InsertListUrlResultAsyncTask(
        val urlResultDao: UrlResultDao
    ) : AsyncTask<List<UrlResult>, Unit, Unit>() {
        override fun doInBackground(vararg param: List<UrlResult>?) {
            // param[0] here is the entire list, not its first element.
            urlResultDao.insert(param[0]!!)
        }
    }

    private class DeleteAllUrlResultAsyncTask(
        val urlResultDao: UrlResultDao
    ) : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg param: Unit?) {
            urlResultDao.deleteAllUrlResult()
        }
    }
}
