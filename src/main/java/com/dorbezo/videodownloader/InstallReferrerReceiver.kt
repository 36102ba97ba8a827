/*
 * Saves an install referrer delivered by broadcast and notifies listeners in this process. If the
 * intent carries a "referrer" string, it is logged, stored through SharedPreferencesUtil and
 * announced with ACTION_UPDATE_DATA; without one, nothing happens.
 */
package com.dorbezo.videodownloader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorbezo.videodownloader.util.SharedPreferencesUtil

class InstallReferrerReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_UPDATE_DATA = "ACTION_UPDATE_DATA"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val refer = intent?.getStringExtra("referrer")
        Log.d("ReferInfo", "refer: $refer")
        refer?.let {
            SharedPreferencesUtil.setReferrerData(context?.applicationContext, it)
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent(ACTION_UPDATE_DATA))
        }
    }
}
