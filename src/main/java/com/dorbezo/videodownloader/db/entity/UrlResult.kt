/*
 * Room entity keyed by url that stores a size, a name and an optional service code, and renders
 * the size as a label.
 */
package com.dorbezo.videodownloader.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable
import java.text.DecimalFormat

@Entity(tableName = UrlResult.TABLE_URL_RESULT)
data class UrlResult(
    @PrimaryKey val url: String,
    var size: Double = 0.0,
    var name: String = "",
    var service: Int? = null
) : Serializable {

    fun generateSize(): String {
        // The size is used as stored, with no unit conversion, so 3.456 becomes "3.46MB".
        val df = DecimalFormat("####0.00")
        return df.format(size) + "MB"
    }

    companion object {
        const val TABLE_URL_RESULT = "table_url_info"
    }
}
