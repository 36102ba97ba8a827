// Small working replacement for Fetch2: the settings of a Fetch instance (namespace, how many
// downloads run at once, the Downloader doing the HTTP work, the notification manager).
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.Downloader

class FetchConfiguration private constructor(
    val appContext: Context,
    val namespace: String,
    val concurrentLimit: Int,
    val httpDownloader: Downloader,
    val notificationManager: FetchNotificationManager?
) {

    class Builder(context: Context) {
        private val appContext: Context = context.applicationContext ?: context
        private var namespace = DEFAULT_NAMESPACE
        private var concurrentLimit = 1
        private var httpDownloader: Downloader? = null
        private var notificationManager: FetchNotificationManager? = null

        /** Instances with the same namespace share their downloads. */
        fun setNamespace(namespace: String?): Builder = apply {
            this.namespace = if (namespace.isNullOrEmpty()) DEFAULT_NAMESPACE else namespace
        }

        /** How many downloads transfer at once (at least 1); the others wait QUEUED. */
        fun setDownloadConcurrentLimit(limit: Int): Builder = apply {
            concurrentLimit = limit.coerceAtLeast(1)
        }

        /** The Downloader that opens each transfer; HttpUrlConnectionDownloader when not set. */
        fun setHttpDownloader(downloader: Downloader): Builder = apply {
            httpDownloader = downloader
        }

        /** Receives every download update on the main thread; null posts no notifications. */
        fun setNotificationManager(fetchNotificationManager: FetchNotificationManager?): Builder = apply {
            notificationManager = fetchNotificationManager
        }

        fun build(): FetchConfiguration = FetchConfiguration(
            appContext,
            namespace,
            concurrentLimit,
            httpDownloader ?: HttpUrlConnectionDownloader(),
            notificationManager
        )
    }

    companion object {
        const val DEFAULT_NAMESPACE = "FetchDefaultNamespace"
    }
}
