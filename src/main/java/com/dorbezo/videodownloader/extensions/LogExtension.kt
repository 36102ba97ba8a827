/*
 * Debug-only logging helpers that write strings and throwables at error level. Strings use
 * DEVELOPER_TAG when no tag is given, and release builds log nothing.
 */
package com.dorbezo.videodownloader.extensions

import android.util.Log

import com.dorbezo.videodownloader.BuildConfig

private const val DEVELOPER_TAG = "DEVELOPER_TAG"

fun String.log(tag: String? = null) {
    if (BuildConfig.DEBUG) {
        Log.e(tag ?: DEVELOPER_TAG, this)
    }
}

@JvmName("logMessage")
fun log(msg: String, tag: String? = null) = msg.log(tag)

@JvmName("logThrowable")
fun log(e: Throwable, tag: String) = e.log(tag)

fun Throwable.log(tag: String) {
    if (BuildConfig.DEBUG) {
        Log.e(tag, this.message, this)
    }
}
