// Small working replacement for Fetch2: download notifications. Fetch hands every download
// update to the configured FetchNotificationManager on the main thread;
// DefaultFetchNotificationManager shows them through android's NotificationManager, with
// pause / resume / retry / cancel buttons that act on the Fetch instance it is asked for.
package com.tonyodev.fetch2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.File

interface FetchNotificationManager {

    /** Creates the channels the notifications are posted on (API 26+). */
    fun createNotificationChannels(context: Context, notificationManager: NotificationManager)

    /** The channel a download's notification goes to. */
    fun getChannelId(notificationId: Int, context: Context): String

    /** Shows [download]'s state; removed and deleted downloads lose their notification. */
    fun postDownloadUpdate(download: Download)

    fun cancelNotification(notificationId: Int)

    /** The Fetch instance notification buttons act on. */
    fun getFetchInstanceForNamespace(namespace: String): Fetch

    /** Starts listening for notification buttons (Fetch calls it when an instance using this
     * manager is made). */
    fun registerBroadcastReceiver()

    /** Stops listening for notification buttons (Fetch calls it once no open instance and not
     * the configuration in force use this manager). */
    fun unregisterBroadcastReceiver()
}

/**
 * Posts one notification per download (notification id = download id). The channel id is the
 * app's string resource `fetch_notification_default_channel_id` when it has one, else
 * [DEFAULT_CHANNEL_ID]. [createNotificationChannels] is called from this constructor, so an
 * override must use only its parameters.
 */
abstract class DefaultFetchNotificationManager(context: Context) : FetchNotificationManager {

    private val appContext: Context = context.applicationContext ?: context

    private val systemNotificationManager: NotificationManager =
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val action: String = appContext.packageName + ".fetch.NOTIFICATION_ACTION"

    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val namespace = intent.getStringExtra(EXTRA_NAMESPACE) ?: return
            val id = intent.getIntExtra(EXTRA_DOWNLOAD_ID, 0)
            val fetch = getFetchInstanceForNamespace(namespace)
            when (intent.getIntExtra(EXTRA_ACTION, -1)) {
                ACTION_PAUSE -> fetch.pause(id)
                ACTION_RESUME -> fetch.resume(id)
                ACTION_RETRY -> fetch.retry(id)
                ACTION_CANCEL -> fetch.cancel(id)
            }
        }
    }

    init {
        createNotificationChannels(appContext, systemNotificationManager)
    }

    override fun createNotificationChannels(context: Context, notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getChannelId(0, context)
            if (notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(channelId, appString(CHANNEL_NAME_RESOURCE) ?: "Downloads",
                        NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
    }

    override fun getChannelId(notificationId: Int, context: Context): String =
        appString(CHANNEL_ID_RESOURCE) ?: DEFAULT_FETCH_CHANNEL_ID

    override fun postDownloadUpdate(download: Download) {
        when (download.status) {
            Status.REMOVED, Status.DELETED, Status.NONE -> {
                cancelNotification(download.id)
                return
            }
            else -> Unit
        }
        val status = download.status
        val active = status == Status.DOWNLOADING || status == Status.QUEUED || status == Status.ADDED
        val builder = NotificationCompat.Builder(appContext, getChannelId(download.id, appContext))
            .setSmallIcon(
                when (status) {
                    Status.DOWNLOADING -> android.R.drawable.stat_sys_download
                    Status.FAILED -> android.R.drawable.stat_sys_warning
                    else -> android.R.drawable.stat_sys_download_done
                }
            )
            .setContentTitle(File(Request.localPath(download.file)).name)
            .setContentText(statusText(download))
            .setOnlyAlertOnce(true)
            .setOngoing(active)
            .setAutoCancel(!active)
        if (status == Status.DOWNLOADING) {
            builder.setProgress(100, download.progress.coerceAtLeast(0), download.progress < 0)
        }
        when (status) {
            Status.DOWNLOADING, Status.QUEUED -> {
                builder.addAction(0, "Pause", actionIntent(download, ACTION_PAUSE))
                builder.addAction(0, "Cancel", actionIntent(download, ACTION_CANCEL))
            }
            Status.PAUSED -> {
                builder.addAction(0, "Resume", actionIntent(download, ACTION_RESUME))
                builder.addAction(0, "Cancel", actionIntent(download, ACTION_CANCEL))
            }
            Status.FAILED, Status.CANCELLED -> builder.addAction(0, "Retry", actionIntent(download, ACTION_RETRY))
            else -> Unit
        }
        if (status != Status.COMPLETED) registerBroadcastReceiver()
        systemNotificationManager.notify(download.id, builder.build())
    }

    override fun cancelNotification(notificationId: Int) {
        systemNotificationManager.cancel(notificationId)
    }

    override fun unregisterBroadcastReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false
            try {
                appContext.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    override fun registerBroadcastReceiver() {
        if (receiverRegistered) return
        receiverRegistered = true
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
    }

    private fun actionIntent(download: Download, actionCode: Int): PendingIntent {
        val intent = Intent(action)
            .setPackage(appContext.packageName)
            .putExtra(EXTRA_NAMESPACE, download.namespace)
            .putExtra(EXTRA_DOWNLOAD_ID, download.id)
            .putExtra(EXTRA_ACTION, actionCode)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= 23) flags = flags or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(appContext, download.id * 8 + actionCode, intent, flags)
    }

    private fun statusText(download: Download): String = when (download.status) {
        Status.DOWNLOADING ->
            if (download.progress >= 0) "Downloading ${download.progress}%" else "Downloading"
        Status.QUEUED, Status.ADDED -> "Waiting"
        Status.PAUSED -> "Paused"
        Status.COMPLETED -> "Download complete"
        Status.FAILED -> "Download failed"
        Status.CANCELLED -> "Cancelled"
        else -> ""
    }

    private fun appString(name: String): String? {
        val id = appContext.resources.getIdentifier(name, "string", appContext.packageName)
        return if (id != 0) appContext.getString(id) else null
    }
}

// File-level on purpose: a companion object of this class would be the `this` of
// `object : CustomNotificationManager(this)` in the callers' super-constructor arguments.
/** Channel id used when the app has no `fetch_notification_default_channel_id` string. */
const val DEFAULT_FETCH_CHANNEL_ID = "fetch_notification_default_channel"
private const val CHANNEL_ID_RESOURCE = "fetch_notification_default_channel_id"
private const val CHANNEL_NAME_RESOURCE = "fetch_notification_default_channel_name"
private const val EXTRA_NAMESPACE = "fetch.namespace"
private const val EXTRA_DOWNLOAD_ID = "fetch.download_id"
private const val EXTRA_ACTION = "fetch.action"
private const val ACTION_PAUSE = 1
private const val ACTION_RESUME = 2
private const val ACTION_RETRY = 3
private const val ACTION_CANCEL = 4
