package com.dorbezo.videodownloader.feature.dialogfound

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.dorbezo.videodownloader.feature.browser.choicelogic.HandlerForUrlChecker
import com.dorbezo.videodownloader.feature.navigate.UserAgentHolder
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads a preview frame of each queued video on this thread and hands the bitmap to the listener
 * on the thread of mResponseHandler (the main thread in FoundUrlDialog).
 */
class ThumbnailDownloader<T>(private val mResponseHandler: Handler) : HandlerThread(TAG) {
    companion object {
        // Same code HandlerForUrlChecker dispatches.
        private const val MESSAGE_DOWNLOAD = 0
        const val TAG = "ThumbnailDownloader"
    }

    interface ThumbnailDownloadListener<T> {
        fun onThumbnailDownloaded(target: T, thumbnail: Bitmap)
    }

    /**
     * Null until onLooperPrepared binds it to this thread's looper.
     */
    @Volatile
    private var mRequestHandler: Handler? = null
    /**
     * Keeps only the latest url per target: a recycled holder queued again for another row
     * overwrites its old url, and a frame read for the old url is then not delivered.
     */
    private val mRequestMap = ConcurrentHashMap<T, String>()
    /**
     * Checked in posted results so nothing reaches the listener after quit().
     */
    @Volatile
    private var mHasQuit = false
    private var mThumbnailDownloadListener: ThumbnailDownloadListener<T>? = null

    fun setThumbnailDownloadListener(listener: ThumbnailDownloadListener<T>) {
        mThumbnailDownloadListener = listener
    }

    override fun quit(): Boolean {
        mHasQuit = true
        return super.quit()
    }

    fun queueThumbnail(target: T, url: String?) {
        Log.d(TAG, "queueThumbnail: $url")
        // A null url cancels the target; an already sent message then finds no entry.
        if (url == null) {
            mRequestMap.remove(target)
        } else {
            mRequestMap[target] = url
            // Only the target travels in the message. Before the looper is ready the entry stays
            // in the map and onLooperPrepared sends it.
            mRequestHandler?.obtainMessage(MESSAGE_DOWNLOAD, target)?.sendToTarget()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onLooperPrepared() {
        // Created here so the handler uses this thread's looper. The cast is unchecked because
        // Message.obj is untyped.
        val handler = HandlerForUrlChecker { obj: Any -> handleRequest(obj as T) }
        mRequestHandler = handler
        for (target in mRequestMap.keys) {
            handler.obtainMessage(MESSAGE_DOWNLOAD, target).sendToTarget()
        }
    }

    private fun handleRequest(target: T) {
        val url = mRequestMap[target] ?: return
        // Blocking read that runs on this thread; null when no frame can be read.
        val bitmap = readFrame(url)
        Log.d(TAG, "handleRequest: $url, frame: ${bitmap != null}")

        mResponseHandler.post {
            // The holder may have been rebound to another url, or the queue cleared, meanwhile.
            if (mHasQuit || mRequestMap[target] != url) {
                return@post
            }
            mRequestMap.remove(target)
            // Without a frame nothing is delivered, and the row keeps the stub image it got
            // when it was bound.
            bitmap?.let { mThumbnailDownloadListener?.onThumbnailDownloaded(target, it) }
        }
    }

    private fun readFrame(url: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Sites that check the browser get the same User-Agent the WebView sends.
                val headers = HashMap<String, String>()
                if (UserAgentHolder.VALUE.isNotBlank()) {
                    headers[UserAgentHolder.KEY] = UserAgentHolder.VALUE
                }
                retriever.setDataSource(url, headers)
            } else {
                retriever.setDataSource(url)
            }
            retriever.frameAtTime
        } catch (e: Throwable) {
            // Unreadable or unsupported media and network failures all end here.
            Log.e(TAG, "No frame for $url", e)
            null
        } finally {
            try {
                retriever.release()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Drops pending reads and every queued url, so no thumbnail reaches the old holders.
     */
    fun clearQueue() {
        mRequestHandler?.removeMessages(MESSAGE_DOWNLOAD)
        mRequestMap.clear()
    }
}
