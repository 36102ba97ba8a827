/*
 * Room access to table_video_downloaded. Insert ignores duplicate keys, and getAllVideoDownloaded
 * is LiveData that Room refreshes after each change to the table.
 */
package com.dorbezo.videodownloader.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.IGNORE
import androidx.room.Query
import com.dorbezo.videodownloader.db.entity.VideoDownloaded

@Dao
interface VideoDownloadedDao {

    @Insert(onConflict = IGNORE)
    fun insert(videoDownloaded: VideoDownloaded?)

    /**
     * Rows are matched by primary key, and entries with no matching row are passed over.
     */
    @Delete
    fun deleteVideoDownloaded(list: List<VideoDownloaded?>?)

    @Query("DELETE FROM table_video_downloaded")
    fun deleteAllVideoDownloaded()

    @Query("SELECT * FROM table_video_downloaded")
    fun getAllVideoDownloaded(): LiveData<List<VideoDownloaded>>
}
