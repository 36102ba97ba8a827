// Small working replacement for Fetch2: what the app asks to download. The id is derived from
// url and file, so the same url to the same file is the same download.
package com.tonyodev.fetch2

import android.net.Uri
import com.tonyodev.fetch2core.Extras
import java.io.File

/**
 * [file] is a local path, with or without a "file://" prefix (the prefix is removed as is, no
 * URI decoding, so names may hold '?', '#' or '%').
 */
class Request(val url: String, val file: String) {

    val id: Int = url.hashCode() * 31 + file.hashCode()

    var groupId: Int = 0

    val headers: MutableMap<String, String> = LinkedHashMap()

    var tag: String? = null

    var identifier: Long = 0L

    var extras: Extras = Extras.emptyExtras

    val fileUri: Uri
        get() = Uri.fromFile(File(localPath(file)))

    override fun toString(): String = "Request(id=$id, url=$url, file=$file, groupId=$groupId)"

    internal companion object {
        fun localPath(file: String): String = file.removePrefix("file://")
    }
}
