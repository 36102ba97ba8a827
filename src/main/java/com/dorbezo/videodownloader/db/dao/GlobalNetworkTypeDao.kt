/*
 * Room access to table_global_network_type. The insert skips a row whose key already exists, and
 * the query returns LiveData that re-emits the whole table after each change.
 */
package com.dorbezo.videodownloader.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.IGNORE
import androidx.room.Query
import com.dorbezo.videodownloader.db.entity.GlobalNetworkType

@Dao
interface GlobalNetworkTypeDao {

    @Insert(onConflict = IGNORE)
    fun insert(globalNetworkType: GlobalNetworkType?)

    @Query("DELETE FROM table_global_network_type")
    fun deleteAllGlobalNetworkType()

    @Query("SELECT * FROM table_global_network_type")
    fun getAllGlobalNetworkType(): LiveData<List<GlobalNetworkType>>
}
