/*
 * Room entity with a url, size, name, optional service and path, filled directly or from
 * FoundUrlItemData. Every instance's path is then set by the init block to a file URI under a
 * VideoDownloader folder in external storage.
 */
package com.dorbezo.videodownloader.db.entity

import android.os.Environment
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorbezo.videodownloader.feature.dialogfound.adapter.FoundUrlItemData
import java.io.File
import java.io.Serializable

@Entity(tableName = VideoProgress.TABLE_VIDEO_PROGRESS)
data class VideoProgress(
    var url: String,
    var size: Double = 0.0,
    var name: String = "",
    var path: String = "",
    var service: Int? = null
) : Serializable {

    /**
     * Path is not passed here and keeps its default until the init block runs.
     */
    constructor(foundUrlItemData: FoundUrlItemData) : this(
        foundUrlItemData.url,
        foundUrlItemData.size,
        foundUrlItemData.name,
        service = foundUrlItemData.service
    )

    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    fun generateSize(): String {
        // No rounding is applied, so 1572864.0 shows "1.5MB".
        val sizeMB = size / 1024 / 1024
        return "${sizeMB}MB"
    }

    // The path passed in is always replaced by the app's download directory
    init {
        val dirSaveVideo: String =
            "${Environment.getExternalStorageDirectory()}${File.separator}VideoDownloader${File.separator}"
        path = "file://${dirSaveVideo}/"
    }

    companion object {
        const val TABLE_VIDEO_PROGRESS = "table_video_progress"
    }
}
