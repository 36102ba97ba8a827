/*
 * Turns VideoProgress entries into Fetch Requests that point at unique local file URIs.
 * getFetchRequestWithGroupId calls getFetchRequests, which asks getFilePath for each entry's
 * destination, and then gives every request the same group id. getFilePath picks the directory
 * from the view model's load path and user path. It then uses checkDuplicateName and addIncrement
 * so that files already in that directory are not overwritten.
 */
package com.dorbezo.videodownloader.feature.downloadscreen.tool

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.dorbezo.videodownloader.db.entity.VideoProgress
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.downloadscreen.DownloadScreenViewModel
import com.tonyodev.fetch2.Request
import java.io.File
import java.util.ArrayList
import java.util.UUID

class DownloadFileGenerator(private val downloadScreenViewModel: DownloadScreenViewModel) {

    private fun getFetchRequests(videoProgressList: List<VideoProgress>): List<Request> {
        val fetchRequests: MutableList<Request> = ArrayList()
        for (videoProgress in videoProgressList) {
            log("video progress item name: " + videoProgress.name)
            // An entry with no usable directory is skipped, so the result can be shorter than the
            // input.
            val filePath = getFilePath(videoProgress) ?: continue
            fetchRequests.add(Request(videoProgress.url, filePath))
        }
        return fetchRequests
    }

    private fun getFilePath(videoProgress: VideoProgress): String? {
        var filePath: String? = null
        Uri.parse(videoProgress.url)
        val fileName: String
        log("Called getFilePath with file name: " + videoProgress.name, "FILE_TAG")
        // A blank name is replaced by a random "vd$<uuid>.mp4" name, so unnamed downloads get
        // distinct names.
        fileName = if (videoProgress.name.isNotBlank()) {
            videoProgress.name
        } else {
            "vd\$" + UUID.randomUUID().toString() + ".mp4"
        }
        val userPath = downloadScreenViewModel.getUserPath()
        log("User path: $userPath", "FILE_TAG")
        // If the load path matches neither LoadPath value, or the user path is empty, filePath
        // stays null and the entry is dropped.
        when (downloadScreenViewModel.getLoadPath().value) {
            LoadPath.ADD_TO_GALLERY.value ->
                if (!TextUtils.isEmpty(userPath)) {
                    filePath = File(userPath!!).absolutePath
                }
            LoadPath.NO_ADD.value ->
                if (!TextUtils.isEmpty(userPath)) {
                    val pathForNomedia =
                        userPath + File.separator + "invisibleForGallery" + File.separator + ".nomedia"
                    val fileForNomedia = File(pathForNomedia)
                    if (!fileForNomedia.exists()) {
                        // mkdirs creates the ".nomedia" path as a directory, along with any
                        // missing parents, and the file is then saved inside it.
                        fileForNomedia.mkdirs()
                    }
                    filePath = fileForNomedia.absolutePath
                }
        }
        return if (filePath != null && fileName != null) {
            val correctFileName = checkDuplicateName(File(filePath), fileName, null, 1)
            "file://" + filePath + File.separator + correctFileName

        } else {
            null
        }
    }

    /**
     * Finds a free name by recursion. Each round looks for the current candidate, which is the
     * original name on the first call. On a match, it adds the next increment to the original
     * name. Example: if "clip.mp4" and "clip(1).mp4" exist, the calls test those two names and
     * then return "clip(2).mp4". If listFiles returns null, the candidate is returned unchecked.
     */
    private fun checkDuplicateName(
        directory: File, currentGenerateName: String,
        addedIncrementFileName: String?, increment: Int
    ): String {
        val files = directory.listFiles()
        var hasIdenticalName = false
        Log.d("GenerateFileInfo", "Directory: " + directory.absolutePath)
        Log.d("GenerateFileInfo", "Current generate name: $currentGenerateName")
        if (files != null) {
            for (file in files) {
                val fileName = file.name
                Log.d("GenerateFileInfo", "File name: $fileName")
                if (fileName == addedIncrementFileName ?: currentGenerateName) {
                    hasIdenticalName = true
                }
            }
        }
        return if (hasIdenticalName) {
            val correctFileName = addIncrement(currentGenerateName, increment)
            checkDuplicateName(directory, currentGenerateName, correctFileName, increment + 1)
        } else if (addedIncrementFileName != null) {
            addedIncrementFileName
        } else {
            currentGenerateName
        }
    }

    /**
     * Inserts "(n)" before the last dot, so "clip.mp4" with 1 becomes "clip(1).mp4". A name with
     * no dot makes substring(-1) throw, and the catch builds a name like "1-clip".
     */
    private fun addIncrement(fileName: String, increment: Int): String {
        var correctFileName: String
        try {
            val extensionIndex = fileName.lastIndexOf(".")
            val extension = fileName.substring(extensionIndex)
            val fileNameWithoutExtension = fileName.replaceFirst(extension, "")
            Log.d("GenerateFileInfo", "Extension: $extension")
            Log.d("GenerateFileInfo", "fileNameWithoutExtension: $fileNameWithoutExtension")
            correctFileName =
                fileNameWithoutExtension + "(" + increment.toString() + ")" + extension
        } catch (ee: Throwable) {
            ee.printStackTrace()
            correctFileName = "$increment-$fileName"
        }
        Log.d("GenerateFileInfo", "correctFileName: $correctFileName")
        return correctFileName
    }

    fun getFetchRequestWithGroupId(
        groupId: Int,
        videoProgressList: List<VideoProgress>
    ): List<Request> {
        val requests = getFetchRequests(videoProgressList)
        for (request in requests) {
            // Every request gets the same group id, so the whole batch shares one Fetch group.
            request.groupId = groupId
        }
        return requests
    }

}
