/*
 * Reads one cookie value for a site from the shared WebView CookieManager, or null when the site
 * has no cookies or no pair matches.
 */
package com.dorbezo.videodownloader.util

import android.webkit.CookieManager

internal object UselessUtil {
    fun getCookie(siteName: String, CookieName: String): String? {
        val cookies = CookieManager.getInstance().getCookie(siteName) ?: return null
        var ret: String? = null
        val pairs = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (info in pairs) {
            // Matching is by substring, and later matches overwrite earlier ones: for "a=1; ab=2"
            // and name "a", both pairs match and "2" is returned.
            if (info.contains(CookieName)) {
                val data = info.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                ret = data.getOrElse(1) { "" }
            }
        }
        return ret
    }


}
