// Stand-in for Yandex AppMetrica: reports nothing; activation is logged to android.util.Log.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log

object YandexMetrica {

    private const val TAG = "YandexMetrica"

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        Log.d(TAG, "activate (stand-in, nothing is sent)")
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        Log.d(TAG, "enableActivityAutoTracking (stand-in, nothing is tracked)")
    }
}
