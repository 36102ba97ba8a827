/*
 * Room access to table_video_progress. Inserts ignore rows whose key already exists, so changing a
 * stored row needs updateVideoProgress instead. Non-LiveData calls run synchronously, and Room
 * rejects them on the main thread.
 */
package com.dorbezo.videodownloader.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.IGNORE
import androidx.room.Query
import androidx.room.Update
import com.dorbezo.videodownloader.db.entity.VideoProgress

@Dao
interface VideoProgressDao {

    @Insert(onConflict = IGNORE)
    fun insert(videoProgress: VideoProgress?)

    @Insert(onConflict = IGNORE)
    fun insert(listVideoProgress: List<VideoProgress?>)

    /**
     * Overwrites the row with the same primary key; if no row has that key, nothing changes.
     */
    @Update
    fun updateVideoProgress(videoProgress: VideoProgress?)

    @Delete
    fun deleteVideoProgress(videoProgress: VideoProgress?)

    @Query("DELETE FROM table_video_progress")
    fun deleteAllVideoProgress()

    @Query("SELECT * FROM table_video_progress")
    fun getAllVideoProgress(): LiveData<List<VideoProgress>>
}
