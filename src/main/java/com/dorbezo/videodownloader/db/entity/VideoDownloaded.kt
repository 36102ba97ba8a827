package com.dorbezo.videodownloader.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable
import java.text.DecimalFormat

@Entity(tableName = VideoDownloaded.TABLE_VIDEO_DOWNLOADED)
data class VideoDownloaded(
    val file: String,
    val total: Long,
    var select: Boolean = false,
    var path: String = ""
) : Serializable {

    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    fun generateSize(): String {
        val df = DecimalFormat("####0.00")
        // Bytes become megabytes by dividing by 1024 twice, so 5242880 gives 5.0, printed as
        // "5.00MB".
        val size = total.toDouble() / 1024 / 1024
        return df.format(size) + "MB"
    }

    companion object {
        const val TABLE_VIDEO_DOWNLOADED = "table_video_downloaded"
    }
}
