// Small working replacement for the nabinbhandari permissions library: check runs the handler
// when every permission is already granted, otherwise asks for the missing ones
// (ActivityCompat.requestPermissions, when the context leads to an Activity) and runs nothing;
// the user acts again once granted. Denial runs nothing.
package com.nabinbhandari.android.permissions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object Permissions {

    private const val TAG = "Permissions"
    const val REQUEST_CODE = 6739

    @Volatile
    private var loggingEnabled = true

    @JvmStatic
    fun disableLogging() {
        loggingEnabled = false
    }

    /**
     * [rationale] and [options] are accepted for the callers' sake; the replacement shows no
     * dialogs of its own.
     */
    @JvmStatic
    fun check(
        context: Context,
        permissions: Array<String>,
        rationale: String?,
        options: Options?,
        handler: PermissionHandler
    ) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            log("granted: ${permissions.joinToString()}")
            handler.onGranted()
            return
        }
        val activity = findActivity(context)
        if (activity == null) {
            log("missing ${missing.joinToString()}, and no activity to ask from")
            return
        }
        log("asking for ${missing.joinToString()}")
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current != null) {
            if (current is Activity) return current
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }

    private fun log(message: String) {
        if (loggingEnabled) Log.d(TAG, message)
    }

    /** Texts for a settings dialog; kept, not shown. */
    class Options {
        private var title: String? = null
        private var message: String? = null

        fun setSettingsDialogTitle(title: String): Options = apply { this.title = title }

        fun setSettingsDialogMessage(message: String): Options = apply { this.message = message }
    }
}
