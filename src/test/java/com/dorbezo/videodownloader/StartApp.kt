package com.dorbezo.videodownloader

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, not a test: starts the launcher activity from the manifest inside the real App
 * under Robolectric and prints what the first screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = BrowserHarness.start().get()
        val webView = BrowserHarness.webViews(activity).firstOrNull()
        println("Toolbar title: " + activity.findViewById<TextView>(R.id.toolbarTitle).text)
        println("Tabs: " + activity.findViewById<TextView>(R.id.countText).text)
        println("Default tab loaded: " + webView?.let { shadowOf(it).lastLoadedUrl })
    }
}
