/*
 * Keeps stored global network type rows in a shared database and lets the rest of the app read and
 * change them. Reads come from one LiveData list fetched from the DAO at construction. Writes run
 * on AsyncTask background threads so main-thread callers are not blocked. They return no result or
 * completion callback.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application
import android.os.AsyncTask

import androidx.lifecycle.LiveData

import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.db.dao.GlobalNetworkTypeDao
import com.dorbezo.videodownloader.db.entity.GlobalNetworkType

class GlobalNetworkTypeRepository(application: Application) {
    /**
     * The !! throws at construction if the database singleton comes back null.
     */
    private val globalNetworkTypeDao = DownloadVideoDatabase.getInstance(
            application.applicationContext
    )!!.globalNetworkTypeDao()

    /**
     * Fetched once per repository instance; observers share this one LiveData.
     */
    val allGlobalNetworkType: LiveData<List<GlobalNetworkType>> =
            globalNetworkTypeDao.getAllGlobalNetworkType()

    fun insert(globalNetworkType: GlobalNetworkType) {
        InsertGlobalNetworkTypeAsyncTask(globalNetworkTypeDao).execute(globalNetworkType)
    }

    fun deleteAllGlobalNetworkType() {
        DeleteAllGlobalNetworkTypeAsyncTask(globalNetworkTypeDao).execute()
    }

    private class InsertGlobalNetworkTypeAsyncTask(
            val globalNetworkTypeDao: GlobalNetworkTypeDao
    ) : AsyncTask<GlobalNetworkType, Unit, Unit>() {
        override fun doInBackground(vararg params: GlobalNetworkType?) {
            // Only the first argument is inserted; a null argument throws inside the background
            // task, not in the caller.
            globalNetworkTypeDao.insert(params[0]!!)
        }
    }

    private class DeleteAllGlobalNetworkTypeAsyncTask(
            val globalNetworkTypeDao: GlobalNetworkTypeDao
    ) : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg params: Unit?) {
            globalNetworkTypeDao.deleteAllGlobalNetworkType()
        }
    }
}
