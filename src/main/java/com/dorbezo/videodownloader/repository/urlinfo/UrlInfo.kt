/*
 * Holds one found download link with its size in megabytes, a display name and an optional service
 * number, and can be built from a FoundUrlItemData; it is Serializable.
 */
package com.dorbezo.videodownloader.repository.urlinfo

import com.dorbezo.videodownloader.feature.dialogfound.adapter.FoundUrlItemData
import java.io.Serializable
import java.text.DecimalFormat

data class UrlInfo(
        val url: String,

        var size: Double = 0.0,

        var name: String = "",

        var service: Int? = null
): Serializable {

        constructor(foundUrlItemData: FoundUrlItemData) : this(
                foundUrlItemData.url,
                foundUrlItemData.size,
                foundUrlItemData.name,
                foundUrlItemData.service
        )

        fun generateSize(): String {
                // Two decimals in the default locale, e.g. size 5.0 shows as 5.00MB.
                return "${DecimalFormat("####0.00").format(size)}MB"
        }

        fun setFixSize(sizeInt: Int) {
                val k = 1024.0
                // Bytes to mebibytes, e.g. 5242880 gives 5.0.
                size = sizeInt.toDouble() / k / k
        }
}
