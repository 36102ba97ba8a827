/*
 * Checks the found-videos dialog opened from NavigateActivity, and the ThumbnailDownloader that
 * supplies frames for its rows. The first test inserts three entries straight into the basket. It
 * expects them sorted by size, largest first, with "Unknown name" shown for an empty name. The
 * second test gives the shadow metadata retriever a frame for one URL only, and expects a bitmap
 * for that URL and no callback for the other.
 */
package com.dorbezo.videodownloader.feature.dialogfound

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.feature.browser.emptyBasket
import com.dorbezo.videodownloader.feature.browser.waitFor
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class FoundUrlDialogTest {

    @Test
    fun listsLargestFirstWithUnknownNameTextForNamelessVideo() {
        emptyBasket()
        val activity = Robolectric.buildActivity(NavigateActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Sizes are in MiB. Insertion order 3, 10, 5 differs from the expected 10, 5, 3, so the
        // display order must come from sorting.
        UrlInfoRepositorySingleton.insert(listOf(
            UrlInfo("http://h/3.mp4", 3.0, "three"),
            UrlInfo("http://h/10.mp4", 10.0, ""),
            UrlInfo("http://h/5.mp4", 5.0, "five")
        ))
        val fab = activity.findViewById<View>(R.id.floatingActionButton)
        // The button gains its listener only after the basket update is seen, which the test polls
        // for.
        assertTrue(waitFor { fab.hasOnClickListeners() })
        fab.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("FoundUrlDialog") as FoundUrlDialog
        val recycler = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerUrls)
        assertTrue(waitFor { recycler.childCount == 3 })
        val rows = (0 until 3).map { recycler.getChildAt(it) }
        assertEquals(listOf("Unknown name", "five", "three"), rows.map { it.findViewById<TextView>(R.id.path).text.toString() })
        assertEquals(listOf("10.00MB", "5.00MB", "3.00MB"), rows.map { it.findViewById<TextView>(R.id.size).text.toString() })
    }

    @Test
    fun thumbnailIsAFrameOfTheVideoAndNoneWhenNoFrameCanBeRead() {
        // Only "with-frame" has a registered frame; its 4x3 size lets the width check confirm this
        // bitmap was delivered.
        ShadowMediaMetadataRetriever.addFrame("http://h/with-frame.mp4", 1L, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
        val got = Collections.synchronizedMap(HashMap<String, Bitmap>())
        val downloader = ThumbnailDownloader<String>(Handler(Looper.getMainLooper()))
        downloader.setThumbnailDownloadListener(object : ThumbnailDownloader.ThumbnailDownloadListener<String> {
            override fun onThumbnailDownloaded(target: String, thumbnail: Bitmap) { got[target] = thumbnail }
        })
        // Queued before the thread runs: sent once its looper is ready.
        downloader.queueThumbnail("no frame", "http://h/no-frame.mp4")
        downloader.start()
        // Queued after start, unlike the first URL, so both orders of queueing and starting are
        // exercised.
        downloader.queueThumbnail("with frame", "http://h/with-frame.mp4")
        try {
            assertTrue(waitFor { got.containsKey("with frame") })
            // "no frame" is absent: when no frame can be read, the listener is not called for it.
            assertEquals(setOf("with frame"), got.keys)
            assertEquals(4, got.getValue("with frame").width)
        } finally {
            downloader.quit()
        }
    }
}
