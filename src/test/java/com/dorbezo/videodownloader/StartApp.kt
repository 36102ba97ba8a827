package com.dorbezo.videodownloader

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        val activity = Robolectric.buildActivity(NavigateActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = findWebView(activity.window.decorView)
        println("Toolbar title: " + activity.findViewById<TextView>(R.id.toolbarTitle).text)
        println("Tabs: " + activity.findViewById<TextView>(R.id.countText).text)
        println("Default tab loaded: " + webView?.let { shadowOf(it).lastLoadedUrl })
    }

    private fun findWebView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence()
            .mapNotNull { findWebView(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
}
