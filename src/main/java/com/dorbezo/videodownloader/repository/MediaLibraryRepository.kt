/*
 * Persists two download settings in shared preferences: the download folder and whether files go
 * to the gallery. When no folder is stored, getUserPath builds a VideoDownloader folder under the
 * external storage root and saves it, so later calls read it back.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.sharedpreferences.SharedPreferencesHelper
import java.io.File

class MediaLibraryRepository(
    val application: Application
) {
    companion object {
        private const val KEY_USER_SELECT_PATH = "key_user_select_path"
        private const val KEY_LOAD_PATH = "key_load_path"
    }

    fun setUserPath(userPath: String) {
        SharedPreferencesHelper.setString(KEY_USER_SELECT_PATH, userPath)
    }

    fun getUserPath(): String? {
        Log.d("DefaultPathInfo", "call method getUserPath")
        val userPath = SharedPreferencesHelper.getString(KEY_USER_SELECT_PATH)
        // A blank stored path is treated as unset, the same as null.
        return if (userPath.isNullOrBlank()) {
            // Also makes sure the app-specific external directories exist
            val defaultPath = ContextCompat.getExternalFilesDirs(application, null)
            // If the storage root is null, the method returns null and saves nothing.
            Environment.getExternalStorageDirectory()?.let {
                createDefaultDir(it).toString().also { path ->
                    Log.d("DefaultPathInfo", "return default path: $path")
                    setUserPath(path)
                }
            }
        } else {
            Log.d("DefaultPathInfo", "return path from shared: $userPath")
            userPath
        }
    }

    /**
     * Only builds the path object; the folder is not created on disk here.
     */
    private fun createDefaultDir(defaultFolder: File): File {
        return File(defaultFolder, "VideoDownloader")
    }

    fun setLoadPath(loadPath: LoadPath) {
        SharedPreferencesHelper.setInt(KEY_LOAD_PATH, loadPath.value)
    }

    fun getLoadPath(): LoadPath {
        val loadPath = SharedPreferencesHelper.getInt(KEY_LOAD_PATH)
        // Any stored value matching neither LoadPath value falls back to ADD_TO_GALLERY.
        return if (loadPath == LoadPath.ADD_TO_GALLERY.value) LoadPath.ADD_TO_GALLERY
        else if (loadPath == LoadPath.NO_ADD.value) LoadPath.NO_ADD
        else LoadPath.ADD_TO_GALLERY
    }
}
