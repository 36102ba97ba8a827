package com.dorbezo.videodownloader.db.entity

import java.io.Serializable
import java.text.DecimalFormat

data class UrlResult(
    val url: String,
    var size: Double = 0.0,
    var name: String = "",
    var service: Int? = null
) : Serializable {

    /**
     * size is already in megabytes here. For example, 3.456 formats as "3.46MB", using the default
     * locale's decimal separator.
     */
    fun generateSize(): String {
        val df = DecimalFormat("####0.00")
        return df.format(size) + "MB"
    }

    companion object {
        const val TABLE_URL_RESULT = "table_url_result"
    }
}
