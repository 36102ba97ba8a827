/*
 * Android Handler that passes the obj of each what-0 message to the given callback on its looper's
 * thread and ignores other message codes.
 */
package com.dorbezo.videodownloader.feature.browser.choicelogic

import android.os.Handler
import android.os.Message

class HandlerForUrlChecker(private val handler: (Any) -> Unit) : Handler() {
    companion object {
        private const val MESSAGE_CHECK = 0
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            MESSAGE_CHECK -> {
                handler(msg.obj)
            }
        }
    }
}
