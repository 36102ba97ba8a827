/*
 * Downloads over HttpURLConnection for the Fetch library, adding UserAgentHolder's user agent and
 * the WebView's cookies to each request. execute copies the request with the user agent set, opens
 * a connection, calls onPreClientExecute to apply the method, timeouts and headers, then connects
 * and follows at most one 301, 302 or 303 redirect by hand. It builds two Responses: one without a
 * body stream is passed to onServerResponse, and the one with the stream is returned. The
 * connection is stored in the inherited connections map, keyed by the returned response.
 */
package com.dorbezo.videodownloader.feature

import android.webkit.CookieManager
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.navigate.UserAgentHolder
import com.tonyodev.fetch2.HttpUrlConnectionDownloader
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.FetchCoreUtils
import com.tonyodev.fetch2core.InterruptMonitor
import java.io.InputStream
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.OkHttpClient

class CustomDownloader(private val okHttpClient: OkHttpClient) :
    HttpUrlConnectionDownloader() {

    /**
     * Applies the request's method, the OkHttp client's connect and read timeouts, and the headers.
     * setRequestProperty replaces any value already set for the same key.
     */
    override fun onPreClientExecute(client: HttpURLConnection, request: Downloader.ServerRequest): Void? {
        client.requestMethod = request.requestMethod
        client.connectTimeout = okHttpClient.connectTimeoutMillis()
        client.readTimeout = okHttpClient.readTimeoutMillis()
        for ((key, value) in request.headers) {
            client.setRequestProperty(key, value)
        }
        return null
    }

    override fun execute(
        requestArg: Downloader.ServerRequest,
        interruptMonitor: InterruptMonitor
    ): Downloader.Response {
        // Copies the headers into a mutable map because the request's own map is not written to.
        val headers = HashMap<String, String>()
        for ((key: String, v: String) in requestArg.headers) {
            headers[key] = v
        }
        // Replaces any caller-supplied header with the same key, so every request carries
        // UserAgentHolder.VALUE.
        headers[UserAgentHolder.KEY] = UserAgentHolder.VALUE
        // Rebuilds the ServerRequest with every field unchanged except the headers map.
        val request = Downloader.ServerRequest(
            requestArg.id,
            requestArg.url,
            headers,
            requestArg.file,
            requestArg.fileUri,
            requestArg.tag,
            requestArg.identifier,
            requestArg.requestMethod,
            requestArg.extras,
            requestArg.redirected,
            requestArg.redirectUrl,
            requestArg.segment
        )
        log("Called execute", TAG)
        // Installs the inherited cookieManager as the process-wide default CookieHandler, which
        // affects every later URLConnection in the process, not only this one.
        CookieHandler.setDefault(cookieManager)
        var httpURLConnection: HttpURLConnection = URL(request.url).openConnection() as HttpURLConnection

        val webViewCookieManager = CookieManager.getInstance()
        // Cookies that the WebView has stored for this URL are sent on the first connection.
        val cookieString = webViewCookieManager.getCookie(request.url)
        log("Request URL: ${request.url}", "DOWTAG")
        httpURLConnection.addRequestProperty("Cookie", cookieString)

        // Must run before connect, because request properties and timeouts can't be changed once
        // the connection is open.
        onPreClientExecute(httpURLConnection, request)
        httpURLConnection.connect()
        var responseHeaders = httpURLConnection.headerFields
        var cleanedHeaders = getCleanedHeaders(responseHeaders)
        var responseCode = httpURLConnection.responseCode
        // Only 302, 301 and 303 are followed, and only once; if the second connection also
        // redirects, its code goes on to isResponseOk like any other.
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
            if (FetchCoreUtils.getHeaderValue(
                    cleanedHeaders,
                    "Location"
                ) != null
            ) {
                try {
                    httpURLConnection.disconnect()
                } catch (e: Exception) {
                    //Ignore this error
                }
                httpURLConnection = URL(
                    FetchCoreUtils.getHeaderValue(
                        cleanedHeaders,
                        "Location"
                    ) ?: ""
                ).openConnection() as HttpURLConnection
                // The redirected connection gets the same method, timeouts and request headers;
                // the Cookie header added to the first connection is not added here.
                onPreClientExecute(httpURLConnection, request)
                // Adds a Referer built from the original URL only when the request headers did not
                // set one.
                if (httpURLConnection.getRequestProperty("Referer") == null) {
                    httpURLConnection.addRequestProperty(
                        "Referer",
                        FetchCoreUtils.getRefererFromUrl(request.url)
                    )
                }
                httpURLConnection.connect()
                responseHeaders = httpURLConnection.headerFields
                cleanedHeaders = getCleanedHeaders(responseHeaders)
                responseCode = httpURLConnection.responseCode
            }
        }
        val requestResult: String?
        val sourceInputStream: InputStream?
        var success = false
        // Stays -1 for failed responses and when the length header is missing or unparsable.
        var contentLength = -1L
        val contentMd5: String
        if (isResponseOk(responseCode)) {
            success = true
            contentLength = FetchCoreUtils.getContentLengthFromHeader(cleanedHeaders, -1L)
            sourceInputStream = httpURLConnection.inputStream
            contentMd5 = getContentHash(cleanedHeaders)
            requestResult = null
        } else {
            // For non-OK codes the error body is read into requestResult, and no input stream or
            // hash is returned.
            requestResult = FetchCoreUtils.copyStreamToString(httpURLConnection.errorStream, false)
            sourceInputStream = null
            contentMd5 = ""
        }
        val acceptRanges = FetchCoreUtils.acceptRanges(responseCode, cleanedHeaders)
        // This Response has a null stream and the raw header map, which can still hold
        // HttpURLConnection's null-keyed status-line entry; it is used only for the
        // onServerResponse call.
        val errorResponse =
            Downloader.Response(
                responseCode,
                success,
                contentLength,
                null,
                request,
                contentMd5,
                responseHeaders,
                acceptRanges,
                requestResult
            )
        onServerResponse(request, errorResponse)
        val response =
            Downloader.Response(
                responseCode,
                success,
                contentLength,
                sourceInputStream,
                request,
                contentMd5,
                cleanedHeaders,
                acceptRanges,
                requestResult
            )
        // Keeps the open connection keyed by the returned response, so it can be looked up from
        // that response later.
        this.connections[response] = httpURLConnection
        return response
    }

    /**
     * Drops the null-keyed entry that HttpURLConnection uses for the status line, and maps any
     * null value list to an empty list.
     */
    private fun getCleanedHeaders(responseHeaders: Map<String, List<String>>): Map<String, List<String>> {
        val map = mutableMapOf<String, List<String>>()
        for (entry in responseHeaders) {
            val key = entry.key
            if (key != null) {
                map[key] = entry.value ?: emptyList()
            }
        }
        return map
    }

    companion object {
        private const val TAG = "CustomDownloader"
    }
}
