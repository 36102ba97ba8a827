/*
 * Stores history items in the shared database and exposes them to the rest of the app. Reads come
 * as one LiveData list taken from the DAO when the repository is built. Insert, delete-one and
 * delete-all each start their own AsyncTask, so they return at once and may finish in any order
 * relative to each other. The caller learns of changes only through what the DAO's LiveData emits.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application
import android.os.AsyncTask

import androidx.lifecycle.LiveData

import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.db.dao.HistoryItemDao
import com.dorbezo.videodownloader.db.entity.HistoryItem

class HistoryRepository(application: Application) {
    /**
     * Throws at construction if the database singleton is null, because of the !!.
     */
    private val historyItemDao = DownloadVideoDatabase.getInstance(
            application.applicationContext
    )!!.historyItemDao()

    val allHistory: LiveData<List<HistoryItem>> =
            historyItemDao.getAllHistory()

    fun insert(historyItem: HistoryItem) {
        InsertHistoryAsyncTask(historyItemDao).execute(historyItem)
    }

    fun deleteAllHistory() {
        DeleteAllHistoryAsyncTask(historyItemDao).execute()
    }

    fun deleteHistoryItem(historyItem: HistoryItem) {
        // A fresh task per call, since an AsyncTask instance can be executed only once.
        DeleteHistoryItemAsyncTask(historyItemDao).execute(historyItem)
    }

    private class InsertHistoryAsyncTask(
            val historyItemDao: HistoryItemDao
    ) : AsyncTask<HistoryItem, Unit, Unit>() {
        override fun doInBackground(vararg params: HistoryItem?) {
            // Uses only params[0]; extra arguments are ignored and a null one throws on the
            // background thread.
            historyItemDao.insert(params[0]!!)
        }
    }

    private class DeleteAllHistoryAsyncTask(
            val historyItemDao: HistoryItemDao
    ) : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg param: Unit?) {
            historyItemDao.deleteAllHistory()
        }
    }

    private class DeleteHistoryItemAsyncTask(
            val historyItemDao: HistoryItemDao
    ) : AsyncTask<HistoryItem, Unit, Unit>() {
        override fun doInBackground(vararg params: HistoryItem?) {
            // Which row is removed depends on how the DAO matches the passed item.
            historyItemDao.deleteHistoryItem(params[0]!!)
        }
    }
}
