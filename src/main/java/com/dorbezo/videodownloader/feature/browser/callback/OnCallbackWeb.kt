/*
 * Declares two overloads for opening a new tab: from a URL string, or from a Message.
 */
package com.dorbezo.videodownloader.feature.browser.callback

import android.os.Message

interface OnCallbackWeb {
    fun openInNewTab(url: String)
    /**
     * The Message-based variant.
     */
    fun openInNewTab(resultMsg: Message, isDialog: Boolean, isUserGesture: Boolean)
}
