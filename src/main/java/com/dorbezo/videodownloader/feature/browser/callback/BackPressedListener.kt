/*
 * Single-method callback for back presses that returns a Boolean to its caller.
 */
package com.dorbezo.videodownloader.feature.browser.callback

interface BackPressedListener {
    fun onBackPressed(): Boolean
}
