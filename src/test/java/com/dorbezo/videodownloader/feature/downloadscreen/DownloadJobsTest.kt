package com.dorbezo.videodownloader.feature.downloadscreen

import android.webkit.CookieManager
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {

    private val kit = DownloadTestKit()
    private val bytes = ByteArray(300_000) { (it % 251).toByte() }

    @After
    fun tearDown() = kit.close()

    private fun downloadFoundVideo(): File {
        kit.serve("/clip", body = bytes)
        kit.foundVideo("/clip", "a.mp4")
        val dialog = kit.openFoundDialog()
        kit.rows(dialog.requireView(), R.id.recyclerUrls).single().performClick()
        kit.waitUntil("download") { ShadowToast.getTextOfLatestToast() == "Downloaded: a.mp4" }
        return File(kit.folder, "a.mp4")
    }

    @Test
    fun foundVideoIsDownloadedToChosenFolder() {
        CookieManager.getInstance().setCookie(kit.url("/"), "session=abc")
        val file = downloadFoundVideo()
        assertArrayEquals(bytes, file.readBytes())
        assertTrue(UrlInfoRepositorySingleton.getAllUrlInfo().value!!.isEmpty())
        assertTrue(kit.activity.supportFragmentManager.findFragmentByTag("FoundUrlDialog") == null)
        assertEquals("session=abc", kit.requests.single().requestHeaders.getFirst("Cookie"))
    }
}
