/*
 * Pairs a loaded native ad with a string id.
 */
package com.dorbezo.videodownloader.feature.downloadscreen.adapter

import com.google.android.gms.ads.formats.UnifiedNativeAd

data class NativeAdContainer(val id: String, val nativeAd: UnifiedNativeAd)
