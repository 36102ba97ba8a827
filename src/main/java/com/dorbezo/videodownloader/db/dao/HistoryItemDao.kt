/*
 * Room access to table_history_item. The insert skips an item whose key already exists,
 * deleteHistoryItem removes the row with the same primary key, and getAllHistory re-emits after
 * every change.
 */
package com.dorbezo.videodownloader.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.IGNORE
import androidx.room.Query
import com.dorbezo.videodownloader.db.entity.HistoryItem

@Dao
interface HistoryItemDao {

    @Insert(onConflict = IGNORE)
    fun insert(historyItem: HistoryItem)

    @Delete
    fun deleteHistoryItem(historyItem: HistoryItem)

    @Query("DELETE FROM table_history_item")
    fun deleteAllHistory()

    @Query("SELECT * FROM table_history_item")
    fun getAllHistory(): LiveData<List<HistoryItem>>
}
