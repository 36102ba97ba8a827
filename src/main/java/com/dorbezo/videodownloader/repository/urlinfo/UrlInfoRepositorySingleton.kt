/*
 * Keeps the single in-memory list of UrlInfo and publishes each new version through a LiveData.
 * Each writer is synchronized on the object, builds a fresh copy, swaps it into listBasket and
 * posts it, so observers get whole snapshots. Inserts skip entries already present by url or by
 * name.
 */
package com.dorbezo.videodownloader.repository.urlinfo

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object UrlInfoRepositorySingleton {
    private val TAG = "BasketInfo"

    /**
     * Replaced, never changed in place, so a list already posted stays as it was.
     */
    private var listBasket: List<UrlInfo> = ArrayList()
    private val basket: LiveData<List<UrlInfo>> = MutableLiveData<List<UrlInfo>>(listBasket)

    init {
        Log.d(TAG, "Singleton class invoked.")
    }

    fun getAllUrlInfo(): LiveData<List<UrlInfo>> {
        return basket
    }

    @Synchronized
    fun insert(urlInfo: UrlInfo) {
        Log.d(TAG, "insert")
        val list = ArrayList<UrlInfo>().apply { addAll(listBasket) }
        var isNew = true
        for (u in list) {
            // A match on either field rejects the item, e.g. the same name with a different url is
            // still dropped.
            if (urlInfo.url == u.url || urlInfo.name == u.name) {
                isNew = false
                break
            }
        }

        if (isNew) {
            Log.d(TAG, "insert after IF")
            list.add(urlInfo)
            listBasket = list
            update()
        }
    }

    /**
     * postValue delivers on the main thread, and several posts made before delivery collapse into
     * the last one.
     */
    private fun update() {
        (basket as MutableLiveData).postValue(listBasket)
    }

    @Synchronized
    fun insert(list: List<UrlInfo>) {
        Log.d(TAG, "insertList")
        val oldList = ArrayList<UrlInfo>().apply { addAll(listBasket) }
        for (ui in list) {
            Log.d(TAG, "insertList ${ui.url}")
            var isNew = true
            for (u in oldList) {
                if (ui.url == u.url || ui.name == u.name) {
                    isNew = false
                    break
                }
            }

            // An accepted item joins oldList, so later duplicates within the same argument are
            // also dropped.
            if (isNew) {
                oldList.add(ui)
                Log.d(TAG, "insertList ${ui.url} insert")
                listBasket = oldList
                update()
            }
        }
    }

    @Synchronized
    fun deleteAllUrlInfo() {
        Log.d(TAG, "Delete all")
        listBasket = ArrayList()
        update()
    }

    @Synchronized
    fun delete(list: List<UrlInfo>) {
        Log.d(TAG, "Delete list")
        // A copy is changed and published, so observers never see the posted list change.
        val before = ArrayList<UrlInfo>().apply { addAll(listBasket) }
        for (urlInfo in list) {
            // remove uses data-class equality, so all four fields must match, and only the first
            // equal entry goes.
            before.remove(urlInfo)
        }
        listBasket = before

        // Posts even when nothing was removed.
        update()
    }
}
