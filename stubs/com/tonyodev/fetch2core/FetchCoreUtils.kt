// Small working replacement for Fetch2 (fetch2core part): header and stream helpers used by
// downloaders (HttpUrlConnectionDownloader and the app's CustomDownloader).
package com.tonyodev.fetch2core

import java.io.InputStream
import java.net.URL

object FetchCoreUtils {

    /** First value of the first of [keys] present in [headers]; names compare case-insensitively. */
    @JvmStatic
    fun getHeaderValue(headers: Map<String, List<String>>, vararg keys: String): String? {
        for (key in keys) {
            for ((name, values) in headers) {
                // Maps straight from HttpURLConnection hold a null key and may hold null lists.
                @Suppress("SENSELESS_COMPARISON", "UNNECESSARY_SAFE_CALL")
                if (name != null && name.equals(key, ignoreCase = true)) {
                    val value = values?.firstOrNull()
                    if (value != null) return value
                }
            }
        }
        return null
    }

    /** Body length from Content-Length, else from Content-Range ("bytes a-b/total" gives b-a+1),
     * else [defaultValue]. */
    @JvmStatic
    fun getContentLengthFromHeader(headers: Map<String, List<String>>, defaultValue: Long): Long {
        getHeaderValue(headers, "Content-Length")?.trim()?.toLongOrNull()?.let {
            if (it >= 0) return it
        }
        val range = getHeaderValue(headers, "Content-Range") ?: return defaultValue
        val match = Regex("""bytes\s+(\d+)-(\d+)/""").find(range) ?: return defaultValue
        val first = match.groupValues[1].toLongOrNull() ?: return defaultValue
        val last = match.groupValues[2].toLongOrNull() ?: return defaultValue
        return if (last >= first) last - first + 1 else defaultValue
    }

    /** "scheme://host[:port]" of [url]; the url itself when it cannot be parsed. */
    @JvmStatic
    fun getRefererFromUrl(url: String): String =
        try {
            val parsed = URL(url)
            parsed.protocol + "://" + parsed.authority
        } catch (e: Exception) {
            url
        }

    /** The whole stream as UTF-8 text; null for a null stream or when reading fails. */
    @JvmStatic
    fun copyStreamToString(stream: InputStream?, closeStream: Boolean): String? {
        if (stream == null) return null
        return try {
            stream.bufferedReader(Charsets.UTF_8).readText()
        } catch (e: Exception) {
            null
        } finally {
            if (closeStream) {
                try {
                    stream.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    /** True for a 206 answer or an "Accept-Ranges: bytes" header. */
    @JvmStatic
    fun acceptRanges(code: Int, headers: Map<String, List<String>>): Boolean =
        code == 206 || getHeaderValue(headers, "Accept-Ranges")?.trim()?.equals("bytes", true) == true
}
