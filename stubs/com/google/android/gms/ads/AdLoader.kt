// Stand-in for Google Mobile Ads: loads no ads. A native ad loader that never delivers an ad:
// loadAds ends at once (isLoading false) and reports onAdFailedToLoad(ERROR_CODE_NO_FILL) on
// the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(private val adListener: AdListener?) {

    var isLoading: Boolean = false
        private set

    fun loadAd(request: AdRequest) {
        loadAds(request, 1)
    }

    fun loadAds(request: AdRequest, maxNumberOfAds: Int) {
        isLoading = true
        Handler(Looper.getMainLooper()).post {
            isLoading = false
            adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var adListener: AdListener? = null

        /** The listener is kept by nobody: no ad is ever loaded. */
        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener): Builder = this

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        fun build(): AdLoader = AdLoader(adListener)
    }
}
