// Stand-in for Google Mobile Ads: loads no ads. The native ad type; the stand-in never makes one.
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
