// Small working replacement for the nabinbhandari permissions library: check runs the handler
// when every permission is already granted, otherwise asks for the missing ones through the
// activity the context leads to and runs the handler once the user grants them all. Denial runs
// nothing.
package com.nabinbhandari.android.permissions

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

object Permissions {

    private const val TAG = "Permissions"
    private val nextRequest = AtomicInteger()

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
        // The activity's permission result reaches the callback; each request has its own key.
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "permissions#${nextRequest.incrementAndGet()}",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            if (result.isNotEmpty() && result.values.all { it }) handler.onGranted()
            else log("denied: ${missing.joinToString()}")
        }
        launcher.launch(missing.toTypedArray())
    }

    private fun findActivity(context: Context): ComponentActivity? {
        var current: Context? = context
        while (current != null) {
            if (current is ComponentActivity) return current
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
