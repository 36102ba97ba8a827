/*
 * Download destination choices; value is the integer that DownloadFileGenerator compares against.
 */
package com.dorbezo.videodownloader.feature.downloadscreen.tool

enum class LoadPath(val value: Int) {
    ADD_TO_GALLERY(1),
    NO_ADD(2)
}
