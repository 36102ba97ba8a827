package com.dorbezo.videodownloader.feature.browser

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.feature.dialogfound.FoundUrlDialog
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job: a page shows a video, the floating button lights up and its dialog lists the video. */
@RunWith(RobolectricTestRunner::class)
class FoundVideosJobTest {

    private fun waitFor(check: () -> Boolean): Boolean {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (check()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun webViewOf(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { webViewOf(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun videoSeenByPageIsListedInFoundDialogWithSize() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/media/clip.mp4") { ex ->
            ex.sendResponseHeaders(200, 1048576)
            try { ex.responseBody.use { it.write(ByteArray(1048576)) } } catch (e: Exception) {}
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
        try {
            val activity = Robolectric.buildActivity(NavigateActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val webView = webViewOf(activity.findViewById(R.id.containerWeb))!!
            val fab = activity.findViewById<View>(R.id.floatingActionButton)
            assertTrue(!fab.hasOnClickListeners())

            shadowOf(webView).webViewClient.onLoadResource(
                webView, "http://127.0.0.1:${server.address.port}/media/clip.mp4"
            )
            assertTrue("button activates", waitFor { fab.hasOnClickListeners() })

            fab.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = activity.supportFragmentManager.findFragmentByTag("FoundUrlDialog") as FoundUrlDialog
            val recycler = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerUrls)
            assertTrue("dialog lists the video", waitFor { recycler.childCount == 1 })
            val row = recycler.getChildAt(0)
            assertEquals("clip.mp4", row.findViewById<TextView>(R.id.path).text.toString())
            assertEquals("1.00MB", row.findViewById<TextView>(R.id.size).text.toString())
        } finally {
            server.stop(0)
        }
    }
}
