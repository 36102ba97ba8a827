package com.dorbezo.videodownloader.util

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal object RemoteFilesUtil {
    @Throws(IOException::class)
    fun getRemoteFilesSize(urlString: String): Int {
        val url = URL(urlString)
        val connection = url.openConnection()
        connection.connect()
        // Returns -1 when the length is unknown or larger than Int.MAX_VALUE.
        val contentLength = connection.contentLength
        // Only the headers are read; disconnecting closes the stream and the socket.
        (connection as? HttpURLConnection)?.disconnect()
        return contentLength

    }
}
