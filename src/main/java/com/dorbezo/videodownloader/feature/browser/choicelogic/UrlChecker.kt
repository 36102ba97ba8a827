/*
 * Runs URL size checks on a background HandlerThread. queueUrl records the latest UrlInfo for a
 * target and sends a check message. Once start() has run onLooperPrepared, that message goes to a
 * HandlerForUrlChecker on this thread, which calls handleRequest. handleRequest looks up the
 * remote size, drops small files for most services, and posts the result to the listener.
 */
package com.dorbezo.videodownloader.feature.browser.choicelogic

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.util.RemoteFilesUtil
import java.util.concurrent.ConcurrentHashMap

class UrlChecker<T>(mRequestHandler: Handler) : HandlerThread(TAG) {
    companion object {
        private const val MESSAGE_CHECK = 0
        const val TAG = "UrlChecker"
    }

    interface UrlCheckerListener<T> {
        fun onUrlCheck(target: T, urlInfo: UrlInfo?)
    }

    private var mRequestHandler: Handler = mRequestHandler
    /**
     * Holds the latest UrlInfo per target. Because queueUrl overwrites the entry, a check reads
     * whatever was queued last for that target when its message is handled.
     */
    private val mRequestMap = ConcurrentHashMap<T, UrlInfo>()
    /**
     * Set by quit(); once true, results that are already posted are dropped before they reach the
     * listener.
     */
    private var mHasQuit = false
    private var urlCheckerListener: UrlCheckerListener<T>? = null

    fun setUrlCheckerListener(urlCheckerListener: UrlCheckerListener<T>) {
        this.urlCheckerListener = urlCheckerListener
    }

    override fun quit(): Boolean {
        mHasQuit = true
        return super.quit()
    }

    /**
     * A null urlInfo removes the target. A message still pending for it then finds no entry, and
     * no callback is made.
     */
    fun queueUrl(target: T, urlInfo: UrlInfo?) {
        Log.d(TAG, "queueUrl: $urlInfo")
        if (urlInfo == null) {
            mRequestMap.remove(target)
            Log.d(TAG, "urlInfo == null: " + (urlInfo == null))
        } else {
            mRequestMap[target] = urlInfo
            mRequestHandler.obtainMessage(MESSAGE_CHECK, target).sendToTarget()
            Log.d(TAG, "sendToTarget:  " + urlInfo)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onLooperPrepared() {
        // From here on, queueUrl, clearChecker and the result post all go through this thread's
        // looper, so the blocking size lookup runs off the caller's thread.
        mRequestHandler = HandlerForUrlChecker { obj: Any -> handleRequest(obj as T) }
    }

    private fun handleRequest(target: T) {
        try {
            var urlInfo: UrlInfo? = mRequestMap[target]
            Log.d(TAG, "handleRequest: $urlInfo")
            if (urlInfo != null) {
                // Blocking size lookup for the URL; the result is also stored on urlInfo before
                // filtering.
                val remoteFilesSize = RemoteFilesUtil.getRemoteFilesSize(urlInfo.url)
                urlInfo.setFixSize(remoteFilesSize)
                Log.d(TAG, "URL_LOAD: $urlInfo")

                Log.d(TAG, "fileSize: $remoteFilesSize")

                // Small files are dropped except for TikTok and Facebook
                when (urlInfo.service) {
                    Service.TIK_TOK.ordinal -> {
                        Log.d(TAG, "It is tiktok Service")
                    }
                    Service.FACEBOOK.ordinal -> {
                        Log.d(TAG, "It is tiktok Service")
                    }
                    else -> {
                        // For any service other than TikTok or Facebook, a file under 102400 bytes
                        // (100 KiB) is dropped; e.g. a 50000-byte result sets urlInfo to null and
                        // the listener is not called.
                        if (remoteFilesSize < 102400) {
                            Log.d(TAG, "litle sisze")
                            urlInfo = null
                        }
                    }
                }
            }

            Log.d(TAG, "--------------------------------------")
            val finalUrlInfo = urlInfo
            // The listener call is posted through mRequestHandler rather than made directly, so
            // the mHasQuit check runs at delivery time.
            mRequestHandler.post {
                if (mHasQuit) {
                    Log.d(TAG, "mHasQuit: $mHasQuit")
                    Log.d(TAG, "mRequestMap[target] != urlString: " + (mRequestMap[target] != finalUrlInfo))
                    Log.d(TAG, "return")
                    return@post
                }

                finalUrlInfo?.let { urlInfo ->
                    Log.d(TAG, "URL_POST: $urlInfo")
                    urlCheckerListener?.onUrlCheck(target, urlInfo)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Error!!!", e)
        }
    }

    /**
     * Removes only queued check messages and entries; a check that is already running is not
     * stopped.
     */
    fun clearChecker() {
        mRequestHandler.removeMessages(MESSAGE_CHECK)
        mRequestMap.clear()
    }
}
