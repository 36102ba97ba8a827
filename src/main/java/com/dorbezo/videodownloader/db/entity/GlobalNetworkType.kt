package com.dorbezo.videodownloader.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = GlobalNetworkType.TABLE_GLOBAL_NETWORK_TYPE)
data class GlobalNetworkType(
    val type: Int
) : Serializable {
    /**
     * Declared outside the constructor, so data-class equality compares only type.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    companion object {
        const val TABLE_GLOBAL_NETWORK_TYPE = "table_global_network_type"
    }
}
