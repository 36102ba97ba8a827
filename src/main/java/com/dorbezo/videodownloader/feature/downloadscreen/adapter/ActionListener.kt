/*
 * Callback for download list actions; most take a download id, while sharing takes the whole
 * Download object.
 */
package com.dorbezo.videodownloader.feature.downloadscreen.adapter

import com.tonyodev.fetch2.Download

interface ActionListener {
    fun onViewVideo(id: Int)
    fun onRetryDownload(id: Int)
    fun onPauseDownload(id: Int)
    fun onResumeDownload(id: Int)
    fun onRemoveDownload(id: Int)
    fun changeSize()
    fun onShareDownload(download: Download)
}
