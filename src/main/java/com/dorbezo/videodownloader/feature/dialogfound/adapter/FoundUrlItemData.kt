/*
 * Holds one found URL with its size, name and optional service, and formats the size for display.
 */
package com.dorbezo.videodownloader.feature.dialogfound.adapter

import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import java.text.DecimalFormat

data class FoundUrlItemData(
    val url: String,
    var size: Double = 0.0,
    var name: String = "",
    var service: Int? = null
) {
    constructor(urlInfo: UrlInfo) :
            this(urlInfo.url, urlInfo.size, urlInfo.name, urlInfo.service)

    /**
     * Rounds size to two decimals and appends "MB" without converting units, e.g. 3.456 gives
     * 3.46MB.
     */
    fun generateSize(): String {
        val df = DecimalFormat("####0.00")
        return df.format(size) + "MB"
    }
}
