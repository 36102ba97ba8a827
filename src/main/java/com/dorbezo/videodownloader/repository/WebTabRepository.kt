/*
 * Exposes the stored web tabs as LiveData, along with their count, and changes them without
 * blocking the caller. The DAO comes from the shared DownloadVideoDatabase instance when the
 * repository is constructed. Inserts, updates, single deletes and delete-all each start a new
 * one-shot AsyncTask that passes its first argument to the matching DAO method. Reads return DAO
 * LiveData directly, so observers see whatever the DAO reports after the background writes finish.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import com.dorbezo.videodownloader.db.DownloadVideoDatabase
import com.dorbezo.videodownloader.db.dao.WebTabDao
import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.extensions.log

class WebTabRepository(application: Application) {
    private val webTabDao: WebTabDao
    val allWebTab: LiveData<List<WebTab>>



    init {
        log("Init web tab", "TEST_REP")
        // The !! turns a null database instance into a NullPointerException during construction.
        val database = DownloadVideoDatabase.getInstance(application.applicationContext)!!
        webTabDao = database.webTabDao()
        // The list LiveData is fetched once and shared, while the count is fetched fresh on each
        // call.
        allWebTab = webTabDao.getAllWebTab()
    }



    fun insert(webTab: WebTab) {
        InsertWebTabAsyncTask(webTabDao).execute(webTab)
    }

    fun deleteAllWebTab() {
        DeleteAllWebTabDaoAsyncTask(
            webTabDao
        ).execute()
    }

    fun getWebTabCount(): LiveData<Int> {
        // A new LiveData is returned on every call, so each caller observes its own query result.
        return webTabDao.getCountWebTab()
    }

    fun deleteWebTab(webTab: WebTab) {
        DeleteWebTabAsyncTask(webTabDao).execute(webTab)
    }

    fun updateWebTab(webTab: WebTab) {
        UpdateWebTabAsyncTask(webTabDao).execute(webTab)
    }

    private class UpdateWebTabAsyncTask(val webTabDao: WebTabDao) :
        AsyncTask<WebTab?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: WebTab?) {
            // Only params[0] is read; passing null throws on the background thread.
            webTabDao.updateWebTab(params[0]!!)
        }

    }

    private class InsertWebTabAsyncTask(val webTabDao: WebTabDao) :
        AsyncTask<WebTab?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: WebTab?) {
            webTabDao.insert(params[0]!!)
        }

    }

    private class DeleteAllWebTabDaoAsyncTask(val webTabDao: WebTabDao) :
        AsyncTask<Unit?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: Unit?) {
            // Takes no arguments, so execute() is called with an empty vararg.
            webTabDao.deleteAllWebTab()
        }

    }

    private class DeleteWebTabAsyncTask(val webTabDao: WebTabDao) :
        AsyncTask<WebTab?, Unit?, Unit?>() {
        override fun doInBackground(vararg params: WebTab?) {
            webTabDao.deleteWebTab(params[0]!!)
        }
    }
}
