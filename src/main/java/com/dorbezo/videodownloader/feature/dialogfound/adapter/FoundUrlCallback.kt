/*
 * Lets the adapter's owner load row thumbnails and handle row taps.
 */
package com.dorbezo.videodownloader.feature.dialogfound.adapter

interface FoundUrlCallback {
    fun queueThumbnail(foundUrlHolder: FoundUrlAdapter.FoundUrlHolder, url: String?)

    fun clickItem(urlInfo: FoundUrlItemData)
}
