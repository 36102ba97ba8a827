// Stand-in for Google Mobile Ads: loads no ads. initialize reports completion at once.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {

    /** Nothing to set up; [listener] is called on the main thread. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener?) {
        if (listener != null) {
            Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus()) }
        }
    }
}
