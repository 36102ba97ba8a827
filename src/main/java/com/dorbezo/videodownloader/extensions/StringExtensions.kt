/*
 * String helpers that show toasts using the application context and extract a URL's last path
 * segment.
 */
package com.dorbezo.videodownloader.extensions

import android.net.Uri
import android.widget.Toast

import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.R

fun String.toastShort() {
    Toast.makeText(App.applicationContext(), this, Toast.LENGTH_SHORT).show()
}

@JvmName("toastShortText")
fun toastShort(text: String) = text.toastShort()

fun String.toastLong() {
    Toast.makeText(App.applicationContext(), this, Toast.LENGTH_LONG).show()
}

fun String.lastPathSegment(): String {
    var name = App.applicationContext().getString(R.string.default_name_find_video)
    return try {
        Uri.parse(this).lastPathSegment ?: name
    } catch (t: Throwable) {
        t.printStackTrace()
        name
    }
}
