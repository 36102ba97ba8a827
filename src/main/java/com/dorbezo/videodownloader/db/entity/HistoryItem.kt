package com.dorbezo.videodownloader.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = HistoryItem.TABLE_HISTORY_ITEM)
data class HistoryItem(
    val url: String,
    val name: String,
    var icon: String
) : Serializable {
    /**
     * Kept out of the constructor, so two items with equal url, name and icon compare equal
     * whatever their ids.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    companion object {
        const val TABLE_HISTORY_ITEM = "table_history_item"
    }
}
