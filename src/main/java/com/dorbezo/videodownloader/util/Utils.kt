/*
 * Maps a video file to a MediaStore content URI, registering the file when MediaStore has no row
 * for it, and deletes files recursively.
 */
package com.dorbezo.videodownloader.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import java.io.File

object Utils {
    // Gets the content:// URI from the given corresponding path to a file
    fun getVideoContentUri(context: Context, videoFile: File): Uri? {
        val filePath = videoFile.absolutePath
        // Looks up the row whose DATA column equals the file's absolute path.
        val cursor = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID),
            MediaStore.Images.Media.DATA + "=? ", arrayOf(filePath), null
        )
        // The cursor is closed on both branches before returning.
        return if (cursor != null && cursor.moveToFirst()) {
            val id = cursor.getInt(cursor
                .getColumnIndex(MediaStore.MediaColumns._ID))
            cursor.close()
            // The row id is appended to the video collection URI, so id 42 gives that URI followed
            // by /42.
            Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id)
        } else {
            cursor?.close()
            // Only a file that exists is inserted; insert returns the new row's URI or null.
            if (videoFile.exists()) {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, filePath)
                context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            } else {
                null
            }
        }
    }

    fun clearApplicationData(context: Context) {
        val cacheDirectory = context.cacheDir
        val applicationDirectory = File(cacheDirectory.parent!!)

    }

    /**
     * Returns true for null. A directory's children are deleted recursively but the directory
     * itself stays; the result is false if any deletion failed.
     */
    private fun deleteFile(file: File?): Boolean {
        file?.apply {
            var deletedAll = true
            if (file.isDirectory) {
                for (child in file.list()!!) {
                    // The recursive call comes before && so every child is still tried after a
                    // failure.
                    deletedAll = deleteFile(File(file, child)) && deletedAll
                }
            } else {
                deletedAll = file.delete()
            }
            return deletedAll
        }
        return true
    }
}
