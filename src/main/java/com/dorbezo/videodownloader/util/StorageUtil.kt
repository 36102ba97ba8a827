package com.dorbezo.videodownloader.util

import android.os.StatFs

internal object StorageUtil {
    fun getAvailableMemorySizeMethod(folder: String): Double {
        val stat = StatFs(folder)
        // free space in MB, minus a 300 MB reserve
        val freeMemory = (stat.blockSizeLong *
                stat.availableBlocksLong / (1024 * 1024)).toDouble()

        return freeMemory - 300
    }
}
