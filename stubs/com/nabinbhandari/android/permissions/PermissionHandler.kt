// Small working replacement for the nabinbhandari permissions library: what runs once the
// permissions asked for are granted.
package com.nabinbhandari.android.permissions

abstract class PermissionHandler {
    /** Runs on the caller's thread, from Permissions.check, when every permission is granted. */
    abstract fun onGranted()
}
