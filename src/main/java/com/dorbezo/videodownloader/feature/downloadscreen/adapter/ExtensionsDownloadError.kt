/*
 * Maps a Fetch Error's integer value to a short text label. Several values share one label, and
 * any value not listed gives "unknown".
 */
package com.dorbezo.videodownloader.feature.downloadscreen.adapter

fun com.tonyodev.fetch2.Error.getString(): String {
    return when (this.value) {
        1 -> "creating file"
        2 -> "server is not responding"
        3 -> "server "
        4, 8, 9, 11, 13, 19, 20, 21, 23, 24, 25, 26, 27 -> "server"
        5 -> "permission"
        6 -> "space full"
        7 -> "nwtwork connection"
        10 -> "not found file"
        15 -> "request not succesful"
        16, 17, 22 -> "local"
        else -> "unknown"
    }
}
