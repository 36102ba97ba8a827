// Small working replacement for Fetch2: a snapshot of one download as Fetch reports it to
// listeners and callbacks (a new object for every report).
package com.tonyodev.fetch2

import android.net.Uri
import com.tonyodev.fetch2core.Extras

class Download internal constructor(
    val id: Int,
    val namespace: String,
    val url: String,
    /** As given in the Request (may start with "file://"). */
    val file: String,
    val group: Int,
    val headers: Map<String, String>,
    /** Bytes written to the file so far. */
    val downloaded: Long,
    /** Size of the whole file; -1 while unknown. */
    val total: Long,
    val status: Status,
    val error: Error,
    /** Time the download was enqueued, System.currentTimeMillis(). */
    val created: Long,
    val tag: String?,
    val identifier: Long,
    val extras: Extras,
    /** Last estimate of the time left; -1 when unknown. */
    val etaInMilliSeconds: Long,
    /** Last measured speed; 0 when not downloading. */
    val downloadedBytesPerSecond: Long,
    val request: Request
) {
    /** file:// URI of the local file; its path is the plain file path. */
    val fileUri: Uri
        get() = request.fileUri

    /** 0..100; -1 while the size is unknown. */
    val progress: Int
        get() = when {
            status == Status.COMPLETED -> 100
            total > 0 -> (downloaded * 100 / total).toInt().coerceIn(0, 100)
            else -> -1
        }

    override fun toString(): String =
        "Download(id=$id, file=$file, status=$status, error=$error, downloaded=$downloaded, total=$total)"
}
