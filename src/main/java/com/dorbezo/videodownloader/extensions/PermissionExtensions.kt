/*
 * Requests WRITE_EXTERNAL_STORAGE through the Permissions library and runs the given Runnable only
 * once the permission is granted. The two wrappers just reorder their arguments into
 * Runnable.takePermission.
 */
package com.dorbezo.videodownloader.extensions

import android.Manifest
import android.content.Context

import com.dorbezo.videodownloader.R
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions

@JvmName("takePermissionFor")
fun takePermission(runnable: Runnable, context: Context, templateMessage: Int) =
    runnable.takePermission(context, templateMessage)

fun Context.takePermission(runnable: Runnable, messageId: Int) = runnable.takePermission(this, messageId)

fun Runnable.takePermission(context: Context, neverAskMessage: Int) {
    Permissions.disableLogging()
    val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val options = Permissions.Options()
    options.setSettingsDialogTitle(context.getString(R.string.title_info))
    // The caller's string resource is shown as the settings dialog message.
    options.setSettingsDialogMessage(context.getString(neverAskMessage))
    // Only onGranted is overridden, so on denial the runnable is not run.
    Permissions.check(context, permissions, null, options, object : PermissionHandler() {
        override fun onGranted() {
            run()
        }
    })
}
