package com.dorbezo.videodownloader.feature.navigate

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import com.dorbezo.videodownloader.R
import com.tonyodev.fetch2.DefaultFetchNotificationManager
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration

/**
 * Download notifications of Fetch on the app's own low-importance channel. The Fetch instance
 * behind a notification is looked up by its namespace; NavigateActivity overrides that lookup
 * with the instance it built.
 */
open class CustomNotificationManager(context: Context) : DefaultFetchNotificationManager(context) {

    companion object {
        // Same limit as NavigateActivity's own configuration.
        private const val DOWNLOAD_CONCURRENT_LIMIT = 7
    }

    private val appContext: Context = context.applicationContext

    /**
     * Instances made here for namespaces nobody handed over, one per namespace.
     */
    private val fetchByNamespace = HashMap<String, Fetch>()

    /**
     * Creates the channel once (Android O and later); an already registered channel is reused.
     * Reads only its arguments: the base class may call it while constructing.
     */
    override fun createNotificationChannels(context: Context, notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = context.getString(R.string.fetch_notification_default_channel_id)
            if (notificationManager.getNotificationChannel(channelId) == null) {
                val channelName = context.getString(R.string.fetch_notification_default_channel_name)
                notificationManager.createNotificationChannel(
                    NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
    }

    /**
     * Returns a Fetch for the namespace configured as NavigateActivity configures its own
     * (concurrent limit, namespace, notifications through this manager); it is made once and then reused.
     */
    override fun getFetchInstanceForNamespace(namespace: String): Fetch {
        synchronized(fetchByNamespace) {
            return fetchByNamespace.getOrPut(namespace) {
                Fetch.Impl.getInstance(
                    FetchConfiguration.Builder(appContext)
                        .setDownloadConcurrentLimit(DOWNLOAD_CONCURRENT_LIMIT)
                        .setNamespace(namespace)
                        .setNotificationManager(this)
                        .build()
                )
            }
        }
    }
}
