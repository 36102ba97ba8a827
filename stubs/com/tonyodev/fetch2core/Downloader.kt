// Small working replacement for Fetch2 (fetch2core part): the contract between the download
// manager in com.tonyodev.fetch2 and the component that does the HTTP work. Fetch builds a
// ServerRequest, the Downloader answers with a Response whose byteStream Fetch writes to the file.
package com.tonyodev.fetch2core

import android.net.Uri
import java.io.Closeable
import java.io.InputStream

interface Downloader : Closeable {

    /**
     * Opens the transfer described by [request]. A successful response carries the body in
     * [Response.byteStream]; null means the server gave nothing usable. Runs on a Fetch worker
     * thread; [interruptMonitor] turns true once the download is paused, cancelled or removed.
     */
    fun execute(request: ServerRequest, interruptMonitor: InterruptMonitor): Response?

    /** Releases what [execute] opened for [response]. Fetch calls it once the transfer ends or
     * is stopped (possibly from another thread, to break a blocked read). */
    fun disconnect(response: Response)

    override fun close() {}

    /** What Fetch asks for: one whole-file transfer (segment 1). headers include a Range header
     * when Fetch continues a partly written file. */
    class ServerRequest(
        val id: Int,
        val url: String,
        val headers: Map<String, String>,
        val file: String,
        val fileUri: Uri,
        val tag: String?,
        val identifier: Long,
        val requestMethod: String,
        val extras: Extras,
        val redirected: Boolean,
        val redirectUrl: String,
        val segment: Int
    ) {
        override fun toString(): String = "ServerRequest(id=$id, url=$url, file=$file)"
    }

    /** The server's answer. contentLength is -1 when unknown; errorResponse holds the error body
     * text of an unsuccessful answer. Compared by identity (Fetch and downloaders key maps by it). */
    class Response(
        val code: Int,
        val isSuccessful: Boolean,
        val contentLength: Long,
        val byteStream: InputStream?,
        val request: ServerRequest,
        val hash: String,
        val responseHeaders: Map<String, List<String>>,
        val acceptsRanges: Boolean,
        val errorResponse: String?
    ) {
        override fun toString(): String =
            "Response(code=$code, isSuccessful=$isSuccessful, contentLength=$contentLength, url=${request.url})"
    }
}
