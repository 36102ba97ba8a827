package com.dorbezo.videodownloader.util

import android.content.Context
import android.content.SharedPreferences

import com.dorbezo.videodownloader.App

/**
 * Install-referrer data and the first-launch flag, kept in one private preferences file. A null
 * context falls back to the application context.
 */
object SharedPreferencesUtil {

    private const val PREFERENCES_NAME = "com.dorbezo.videodownloader.referrer"

    private const val KEY_REFERRER_DATA_RAW = "REFERRER_DATA_RAW"
    private const val KEY_NEW_API_REFERRER = "NEW_API_REFERRER"
    private const val KEY_FIRST_LAUNCH = "FIRST_LAUNCH"

    private fun preferences(context: Context?): SharedPreferences =
        (context ?: App.applicationContext())
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Stores the raw referrer string of the INSTALL_REFERRER broadcast (old API). commit() is used
     * so the value is on disk before the update broadcast is sent.
     */
    fun setReferrerData(context: Context?, referrer: String) {
        preferences(context).edit().putString(KEY_REFERRER_DATA_RAW, referrer).commit()
    }

    /**
     * Null until a referrer broadcast has been stored.
     */
    fun getReferrerDataRaw(context: Context?): String? =
        preferences(context).getString(KEY_REFERRER_DATA_RAW, null)

    /**
     * Stores the raw referrer string read through the Play install-referrer API.
     */
    fun setNewApiReferer(context: Context?, referrer: String) {
        preferences(context).edit().putString(KEY_NEW_API_REFERRER, referrer).apply()
    }

    fun getNewApiReferer(context: Context?): String? =
        preferences(context).getString(KEY_NEW_API_REFERRER, null)

    /**
     * True until setFirstLaunch has been called once.
     */
    fun isFirstLaunch(context: Context?): Boolean =
        preferences(context).getBoolean(KEY_FIRST_LAUNCH, true)

    /**
     * Marks the first launch as done, so isFirstLaunch returns false from now on.
     */
    fun setFirstLaunch(context: Context?) {
        preferences(context).edit().putBoolean(KEY_FIRST_LAUNCH, false).apply()
    }
}
