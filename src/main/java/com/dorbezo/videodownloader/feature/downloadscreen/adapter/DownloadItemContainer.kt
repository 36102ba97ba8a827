/*
 * Wraps one list row as either a download or a native ad, with type recording which kind the row
 * is.
 */
package com.dorbezo.videodownloader.feature.downloadscreen.adapter

import com.tonyodev.fetch2.Download

class DownloadItemContainer(
    var download: Download? = null,
    var nativeAdContainer: NativeAdContainer? = null,
    val type: Type
) {
    enum class Type {
        VIDEO,
        AD
    }
}
