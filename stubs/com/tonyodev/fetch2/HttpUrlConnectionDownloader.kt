// Small working replacement for Fetch2: the default Downloader, a plain HttpURLConnection GET.
// Subclasses (the app's CustomDownloader) override execute and use the helpers below.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.FetchCoreUtils
import com.tonyodev.fetch2core.InterruptMonitor
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

open class HttpUrlConnectionDownloader @JvmOverloads constructor(
    private val connectTimeoutMillis: Int = 20_000,
    private val readTimeoutMillis: Int = 20_000
) : Downloader {

    /** Open connections by the response they produced; [disconnect] closes and drops them. */
    protected val connections: MutableMap<Downloader.Response, HttpURLConnection> =
        Collections.synchronizedMap(HashMap())

    /** A java.net cookie store (accepts all) that subclasses may install with
     * CookieHandler.setDefault so redirected requests keep the cookies servers set. */
    protected val cookieManager: CookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)

    /** Applies method, timeouts and the request headers to [client] before it connects. */
    open fun onPreClientExecute(client: HttpURLConnection, request: Downloader.ServerRequest): Void? {
        client.requestMethod = request.requestMethod
        client.connectTimeout = connectTimeoutMillis
        client.readTimeout = readTimeoutMillis
        client.instanceFollowRedirects = true
        for ((key, value) in request.headers) {
            client.setRequestProperty(key, value)
        }
        return null
    }

    override fun execute(request: Downloader.ServerRequest, interruptMonitor: InterruptMonitor): Downloader.Response? {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        onPreClientExecute(connection, request)
        connection.connect()
        val code = connection.responseCode
        val headers = HashMap<String, List<String>>()
        for ((key, value) in connection.headerFields) {
            @Suppress("SENSELESS_COMPARISON")
            if (key != null) headers[key] = value ?: emptyList()
        }
        val success = isResponseOk(code)
        val response = Downloader.Response(
            code,
            success,
            if (success) FetchCoreUtils.getContentLengthFromHeader(headers, -1L) else -1L,
            if (success) connection.inputStream else null,
            request,
            if (success) getContentHash(headers) else "",
            headers,
            FetchCoreUtils.acceptRanges(code, headers),
            if (success) null else FetchCoreUtils.copyStreamToString(connection.errorStream, true)
        )
        onServerResponse(request, response)
        connections[response] = connection
        return response
    }

    /** Called with every response before it is returned; does nothing here. */
    open fun onServerResponse(request: Downloader.ServerRequest, response: Downloader.Response) {}

    /** 2xx counts as success. */
    open fun isResponseOk(responseCode: Int): Boolean = responseCode in 200..299

    /** The Content-MD5 header value, or "" without one. */
    open fun getContentHash(responseHeaders: Map<String, List<String>>): String =
        FetchCoreUtils.getHeaderValue(responseHeaders, "Content-MD5") ?: ""

    override fun disconnect(response: Downloader.Response) {
        val connection = connections.remove(response)
        try {
            response.byteStream?.close()
        } catch (e: Exception) {
        }
        try {
            connection?.disconnect()
        } catch (e: Exception) {
        }
    }

    override fun close() {
        val open = synchronized(connections) { connections.keys.toList() }
        open.forEach { disconnect(it) }
    }
}
