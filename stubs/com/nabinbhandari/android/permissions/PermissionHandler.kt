// Small working replacement for the nabinbhandari permissions library: what runs once the
// permissions asked for are granted.
package com.nabinbhandari.android.permissions

abstract class PermissionHandler {
    /** Runs once every permission asked for is granted: at once, or on the user's answer. */
    abstract fun onGranted()
}
