/*
 * Room access to table_web_tab, with insert, key-matched update and delete, and LiveData views of
 * all tabs and of their count.
 */
package com.dorbezo.videodownloader.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.IGNORE
import androidx.room.Query
import androidx.room.Update
import com.dorbezo.videodownloader.db.entity.WebTab

@Dao
interface WebTabDao {

    @Insert(onConflict = IGNORE)
    fun insert(webTab: WebTab)

    @Update
    fun updateWebTab(webTab: WebTab)

    @Delete
    fun deleteWebTab(webTab: WebTab)

    @Query("DELETE FROM table_web_tab")
    fun deleteAllWebTab()

    @Query("SELECT * FROM table_web_tab")
    fun getAllWebTab(): LiveData<List<WebTab>>

    /**
     * Re-emits after each change; for example, three tabs followed by one deletion emits 3, then
     * 2.
     */
    @Query("SELECT COUNT(*) FROM table_web_tab")
    fun getCountWebTab(): LiveData<Int>
}
