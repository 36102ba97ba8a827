package com.dorbezo.videodownloader.util

import android.content.Context
import java.io.File

/**
 * Finds removable storages (SD cards). A null context reports none.
 */
class MemoryUtils(private val context: Context?) {

    companion object {
        // App-specific folders sit at <storage root>/Android/data/<package>/files.
        private const val APP_DATA_SEGMENT = "/Android/data/"
    }

    /**
     * Roots of the secondary storages, e.g. "/storage/1234-5678". getExternalFilesDirs lists the
     * primary storage first, so it is skipped; a null entry is a volume that is unavailable now.
     */
    fun getExternalStorageDirectories(): List<String> {
        val dirs = context?.getExternalFilesDirs(null) ?: return emptyList()
        return dirs.drop(1)
            .filterNotNull()
            .map { storageRoot(it) }
            .distinct()
    }

    /**
     * True when the path is one of the SD card roots or lies inside one.
     */
    fun isSdCard(path: String): Boolean {
        val normalized = path.trimEnd(File.separatorChar)
        return getExternalStorageDirectories().any { root ->
            normalized == root || normalized.startsWith(root + File.separator)
        }
    }

    private fun storageRoot(appFilesDir: File): String {
        val path = appFilesDir.absolutePath
        val index = path.indexOf(APP_DATA_SEGMENT)
        return if (index > 0) path.substring(0, index) else path
    }
}
