package com.dorbezo.videodownloader.feature.navigate

import android.content.Context
import com.tonyodev.fetch2.DefaultFetchNotificationManager

/**
 * Download notifications of Fetch; NavigateActivity creates the app's channel and hands over the
 * Fetch instance behind each notification.
 */
abstract class CustomNotificationManager(context: Context) : DefaultFetchNotificationManager(context)
