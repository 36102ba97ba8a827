// Stand-in for Google Mobile Ads: loads no ads. A banner view that stays empty: loadAd reports
// onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var adSize: AdSize? = null

    var adUnitId: String? = null

    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}
