/*
 * Picks and remembers where downloaded videos go and whether they are added to the gallery,
 * keeping both in SharedPreferencesHelper. Building an instance on Android 11 or newer runs a
 * one-time migration that stores the public Movies folder as the user path. A saved flag makes
 * sure this runs only once. getUserPath returns the saved path when one exists. Otherwise it
 * builds a VideoDownloader folder under the default location, saves it and returns it. Later calls
 * then read the saved value.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application
import android.os.Build
import android.os.Environment
import android.util.Log

import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.sharedpreferences.SharedPreferencesHelper

import java.io.File

class MediaLibraryManager(val application: Application) {

    companion object {
        private const val KEY_LOAD_PATH = "key_load_path"
        private const val KEY_MIGRATE_TO_SDK_30 = "key_migrate_to_sdk_30"
        private const val KEY_USER_SELECT_PATH = "key_user_select_path"
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !SharedPreferencesHelper.getBoolean(KEY_MIGRATE_TO_SDK_30)) {
            log("Migrate pass to SDK 11", "NEW_PATH_TAG")
            // Stores the Movies folder itself, without the VideoDownloader subfolder that
            // getUserPath would add.
            provideDefaultPath()?.toString()?.let { setUserPath(it) }
            // The flag is set whether or not a path was stored, so the migration is never retried.
            SharedPreferencesHelper.setBoolean(KEY_MIGRATE_TO_SDK_30, true)
        }
    }

    fun setUserPath(userPath: String) {
        SharedPreferencesHelper.setString(KEY_USER_SELECT_PATH, userPath)
    }

    fun getUserPath(): String? {
        Log.d("DefaultPathInfo", "call method getUserPath")
        val userDirPath = SharedPreferencesHelper.getString(KEY_USER_SELECT_PATH)
        // A missing, empty or whitespace-only value falls through to the default path.
        if (userDirPath.isNullOrBlank().not()) {
            Log.d("DefaultPathInfo", "return path from shared: $userDirPath")
            return userDirPath
        }

        val defaultDirFolder = provideDefaultPath()
        if (defaultDirFolder == null) {
            return null
        } else {
            // Example: with a default of /storage/emulated/0/Movies this yields
            // /storage/emulated/0/Movies/VideoDownloader. Only a File object is built; nothing is
            // created on disk here.
            val defaultDir = createDefaultDir(defaultDirFolder)
            Log.d("DefaultPathInfo", "return default path: $defaultDir")
            // Saving the result means the next call returns it through the shared-preferences
            // branch above.
            setUserPath(defaultDir.toString())
            return defaultDir.toString()
        }
    }

    private fun provideDefaultPath(): File? {
        // SDK R and above use the public Movies directory. Older SDKs use the external storage
        // root.
        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES
            )
        } else Environment.getExternalStorageDirectory()

        log("Provide path: $path", "NEW_PATH_TAG")
        return path
    }

    private fun createDefaultDir(defaultFolder: File): File {
        return File(defaultFolder, "VideoDownloader")
    }

    fun setLoadPath(loadPath: LoadPath) {
        SharedPreferencesHelper.setInt(KEY_LOAD_PATH, loadPath.value)
    }

    fun getLoadPath(): LoadPath {
        // Any stored number that matches neither value maps to ADD_TO_GALLERY, and so does a
        // never-set key. This makes adding to the gallery the default.
        return when (SharedPreferencesHelper.getInt(KEY_LOAD_PATH)) {
            LoadPath.ADD_TO_GALLERY.value -> LoadPath.ADD_TO_GALLERY
            LoadPath.NO_ADD.value -> LoadPath.NO_ADD
            else -> LoadPath.ADD_TO_GALLERY
        }
    }

}
