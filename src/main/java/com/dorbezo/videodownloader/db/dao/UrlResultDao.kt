/*
 * Room access to table_url_info, keyed by url. Both inserts skip any entry whose url is already
 * stored, so the list form adds only the new urls and leaves existing rows untouched.
 */
package com.dorbezo.videodownloader.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.IGNORE
import androidx.room.Query
import com.dorbezo.videodownloader.db.entity.UrlResult

@Dao
interface UrlResultDao {

    @Insert(onConflict = IGNORE)
    fun insert(urlResult: UrlResult)

    @Insert(onConflict = IGNORE)
    fun insert(list: List<UrlResult>)

    @Query("DELETE FROM table_url_info")
    fun deleteAllUrlResult()

    @Query("SELECT * FROM table_url_info")
    fun getAllUrlResult(): LiveData<List<UrlResult>>
}
