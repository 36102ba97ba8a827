// Small working replacement for Fetch2: why a download failed or a request was refused. Two
// errors are equal when their value is; the throwable and the server's response of the failure
// that produced it ride along.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Downloader

class Error private constructor(
    val value: Int,
    val name: String,
    val throwable: Throwable? = null,
    val httpResponse: Downloader.Response? = null
) {

    /** The same error value carrying the cause of one failure. */
    fun withCause(throwable: Throwable?, httpResponse: Downloader.Response? = null): Error =
        Error(value, name, throwable, httpResponse)

    override fun equals(other: Any?): Boolean = other is Error && other.value == value

    override fun hashCode(): Int = value

    override fun toString(): String = name

    companion object {
        @JvmField val UNKNOWN = Error(-1, "UNKNOWN")
        @JvmField val NONE = Error(0, "NONE")
        /** The target folder or file could not be created. */
        @JvmField val FILE_NOT_CREATED = Error(1, "FILE_NOT_CREATED")
        @JvmField val CONNECTION_TIMED_OUT = Error(2, "CONNECTION_TIMED_OUT")
        @JvmField val UNKNOWN_HOST = Error(3, "UNKNOWN_HOST")
        /** The server answered 404. */
        @JvmField val HTTP_NOT_FOUND = Error(4, "HTTP_NOT_FOUND")
        /** The target file could not be opened for writing. */
        @JvmField val WRITE_PERMISSION_DENIED = Error(5, "WRITE_PERMISSION_DENIED")
        @JvmField val NO_STORAGE_SPACE = Error(6, "NO_STORAGE_SPACE")
        /** The downloader returned no response or a response without a body. */
        @JvmField val EMPTY_RESPONSE_FROM_SERVER = Error(8, "EMPTY_RESPONSE_FROM_SERVER")
        /** enqueue: a download with the same id (same url and file) already exists. */
        @JvmField val REQUEST_ALREADY_EXIST = Error(9, "REQUEST_ALREADY_EXIST")
        /** The server could not be reached (connection refused). */
        @JvmField val CONNECTION_REFUSED = Error(11, "CONNECTION_REFUSED")
        /** The body ended early or the connection broke during the transfer. */
        @JvmField val CONNECTION_INTERRUPTED = Error(13, "CONNECTION_INTERRUPTED")
        /** The server answered with a code other than 2xx (and other than 404). */
        @JvmField val REQUEST_NOT_SUCCESSFUL = Error(15, "REQUEST_NOT_SUCCESSFUL")
        /** Writing the file failed. */
        @JvmField val FILE_IO_ERROR = Error(16, "FILE_IO_ERROR")
        /** The request could not be sent (malformed URL, unsupported scheme or file). */
        @JvmField val INVALID_REQUEST = Error(17, "INVALID_REQUEST")

        /** The error with this value, UNKNOWN when none has it. */
        internal fun valueOf(value: Int): Error = listOf(
            NONE, FILE_NOT_CREATED, CONNECTION_TIMED_OUT, UNKNOWN_HOST, HTTP_NOT_FOUND, WRITE_PERMISSION_DENIED,
            NO_STORAGE_SPACE, EMPTY_RESPONSE_FROM_SERVER, REQUEST_ALREADY_EXIST, CONNECTION_REFUSED,
            CONNECTION_INTERRUPTED, REQUEST_NOT_SUCCESSFUL, FILE_IO_ERROR, INVALID_REQUEST
        ).firstOrNull { it.value == value } ?: UNKNOWN
    }
}
