/*
 * Room entity holding one web tab's name, url, preview string and popup flag in table_web_tab,
 * keyed by uId. The data-class equals compares all five fields, while customEquals compares only
 * three.
 */
package com.dorbezo.videodownloader.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = WebTab.TABLE_WEB_TAB)
data class WebTab(
    var name: String,
    var url: String,
    @PrimaryKey var uId: String,
    var stringBitmap: String = "",
    var popup: Boolean = false
) : Serializable {

    companion object {
        const val TABLE_WEB_TAB = "table_web_tab"
    }

    //compares name, url and preview only, ignoring uId and popup
    fun customEquals(otherTab: WebTab): Boolean {
        return name == otherTab.name
                && url == otherTab.url
                && stringBitmap == otherTab.stringBitmap
    }
}
