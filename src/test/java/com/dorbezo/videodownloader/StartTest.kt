package com.dorbezo.videodownloader

import android.os.Looper
import android.webkit.WebView
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherShowsBrowserWithDefaultTabOnStoredSearchEngine() {
        val activity = Robolectric.buildActivity(NavigateActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webViews = ArrayList<WebView>()
        fun collect(v: android.view.View) {
            if (v is WebView) webViews.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(activity.window.decorView)
        println("title=" + activity.supportActionBar?.title + " webviews=" + webViews.map { shadowOf(it).lastLoadedUrl })
        assertEquals(1, webViews.size)
    }
}
