/*
 * Holds the one progress dialog shared by the show and hide extension functions.
 */
package com.dorbezo.videodownloader.util.progress

object Progress {

    var dialogProgress: ProgressDialogMain? = null

}
