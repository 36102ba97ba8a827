/*
 * Drives the app's download flow under Robolectric against DownloadTestKit's local HTTP server.
 * Each test seeds a found video and starts it from the found-videos dialog, by tapping its row or
 * pressing Download all. It then waits on a toast, a Downloads-screen row status or the file in
 * the chosen folder. Every test gets its kit through start, so tearDown can close it and clear the
 * shared user agent afterwards.
 */
package com.dorbezo.videodownloader.feature.downloadscreen

import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import com.dorbezo.videodownloader.AppDriver
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.feature.navigate.UserAgentHolder
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** The rules the download jobs rest on: names and folders, free space, errors, row and menu actions, CustomDownloader. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {

    /**
     * Kept in a field so tearDown can close the server, activity and temp folder even when a test
     * fails partway through.
     */
    private var kit: DownloadTestKit? = null
    /**
     * 200,000 bytes of a non-constant pattern, so assertArrayEquals catches a truncated or
     * misordered file. The size is far beyond the 2000 bytes serveHeld sends before it blocks.
     */
    private val bytes = ByteArray(200_000) { (it % 241).toByte() }

    /**
     * Builds the kit and records it in kit; the defaults are 2048 MB free, the gallery load path
     * and the storage permission granted.
     */
    private fun start(freeMb: Int = 2048, loadPath: LoadPath = LoadPath.ADD_TO_GALLERY, granted: Boolean = true) =
        DownloadTestKit(freeMb, loadPath, granted).also { kit = it }

    /** v.mp4 tapped and shown Downloading on the Downloads screen, its server holding the rest. */
    private fun startHeldDownload(): Pair<DownloadTestKit, View> {
        val kit = start()
        // Only the first request blocks on held after 2000 bytes, so the row stays in Downloading
        // until held is released.
        kit.serveHeld("/v", bytes)
        kit.foundVideo("/v", "v.mp4")
        kit.tapFoundVideo("v.mp4")
        val screen = kit.openDownloads()
        kit.rowWithStatus(screen, "Downloading")
        return kit to screen
    }

    /**
     * Closes the kit, and clears UserAgentHolder because it is shared state that the redirect test
     * sets.
     */
    @After
    fun tearDown() {
        kit?.close()
        UserAgentHolder.VALUE = ""
    }

    @Test
    fun hiddenFromGalleryGoesToNomediaFolderUnderAUniqueName() {
        // NO_ADD sends files into the invisibleForGallery/.nomedia folder under the chosen folder.
        val kit = start(loadPath = LoadPath.NO_ADD)
        val hidden = File(kit.folder, "invisibleForGallery/.nomedia").apply { mkdirs() }
        // a.mp4 and a(1).mp4 are both taken, so the next free name is a(2).mp4.
        File(hidden, "a.mp4").writeText("old")
        File(hidden, "a(1).mp4").writeText("old")
        kit.serve("/a", bytes)
        kit.foundVideo("/a", "a.mp4")

        kit.click(kit.openFoundDialog().requireView(), R.id.buttonDownloadAll)
        kit.waitUntil("download") { ShadowToast.getTextOfLatestToast() == "Downloaded: a(2).mp4" }
        assertArrayEquals(bytes, File(hidden, "a(2).mp4").readBytes())
        // The existing file keeps its content, so the new download never overwrites it.
        assertEquals("old", File(hidden, "a.mp4").readText())
    }

    @Test
    fun withoutPermissionTapDownloadsOnceGrantedAndNothingOnDenial() {
        // Without the permission, tapping a row asks for it first instead of downloading.
        val kit = start(granted = false)
        kit.serve("/p", bytes)
        kit.foundVideo("/p", "p.mp4")
        val dialog = kit.openFoundDialog()
        fun tap() = kit.rows(dialog.requireView(), R.id.recyclerUrls).single().performClick().also { kit.idle() }

        tap()
        AppDriver.answerPermissions(kit.activity, grant = false)
        // Gives a download, if one were wrongly started, time to reach the server; an empty
        // requests list proves nothing was sent.
        Thread.sleep(300)
        kit.idle()
        assertTrue(kit.requests.isEmpty())

        tap()
        AppDriver.answerPermissions(kit.activity, grant = true)
        kit.waitUntil("download") { ShadowToast.getTextOfLatestToast() == "Downloaded: p.mp4" }
        assertArrayEquals(bytes, File(kit.folder, "p.mp4").readBytes())
    }

    @Test
    fun videosLargerThanFreeSpaceLessReserveShowNoSpaceDialog() {
        // 400 MB free, of which 300 MB stay in reserve.
        val kit = start(freeMb = 400)
        kit.serve("/big", bytes)
        // 400 MB free gives 400 * 256 = 102400 blocks in the kit; after the 300 MB reserve, 100 MB
        // is left, which is less than 150 MB.
        kit.foundVideo("/big", "big.mp4", sizeMb = 150.0)

        kit.tapFoundVideo("big.mp4")
        val alert = ShadowDialog.getLatestDialog()
        assertEquals("Not enough free space for these videos", alert.findViewById<TextView>(android.R.id.message).text.toString())
        // The found-videos dialog stays open and the video stays in the repository, so the user
        // can still act on it.
        assertNotNull(kit.activity.supportFragmentManager.findFragmentByTag("FoundUrlDialog"))
        assertEquals(1, UrlInfoRepositorySingleton.getAllUrlInfo().value!!.size)
        // Waits briefly to show that no request was sent after the refusal.
        Thread.sleep(300)
        kit.idle()
        assertTrue(kit.requests.isEmpty())
    }

    @Test
    fun failingServerShowsErrorLabelAndRetryDownloads() {
        val kit = start()
        // Flipped between the two requests, so the first answer is 500 and the retry's answer is
        // 200 with the full bytes.
        val broken = AtomicBoolean(true)
        kit.serve("/v") { kit.respond(it, if (broken.get()) 500 else 200, if (broken.get()) "oops".toByteArray() else bytes) }
        kit.foundVideo("/v", "v.mp4")
        kit.tapFoundVideo("v.mp4")

        val screen = kit.openDownloads()
        val row = kit.rowWithStatus(screen, "Error: request not succesful")
        // An errored row offers Retry but not View, since no file exists yet.
        assertTrue(kit.visible(row, R.id.buttonRetry))
        assertFalse(kit.visible(row, R.id.buttonView))

        broken.set(false)
        kit.click(row, R.id.buttonRetry)
        kit.rowWithStatus(screen, "Completed")
        assertArrayEquals(bytes, File(kit.folder, "v.mp4").readBytes())
    }

    @Test
    fun serverThatNeverAnswersEndsInErrorAfterTheReadTimeout() {
        val kit = start()
        // The handler never sends headers; it blocks on held for up to 30 seconds, so the client
        // gives up on its read timeout first. close releases held afterwards.
        kit.serve("/stall") { kit.held.await(30, TimeUnit.SECONDS) }
        kit.foundVideo("/stall", "s.mp4")
        kit.tapFoundVideo("s.mp4")

        val row = kit.rowWithStatus(kit.openDownloads(), "Error: server is not responding")
        assertTrue(kit.visible(row, R.id.buttonRetry))
    }

    @Test
    fun rowPauseResumeAndRemove() {
        val (kit, screen) = startHeldDownload()
        // The speed text appears only after serveHeld's second piece, which arrives 600 ms after
        // the first; it matches something like "1 KB/s, 00:05 left".
        kit.waitUntil("speed and time left") {
            kit.rows(screen, R.id.recyclerDownloads).singleOrNull()
                ?.let { kit.text(it, R.id.downloadSpeed) }?.matches(Regex(".+/s, \\d\\d:\\d\\d left")) == true
        }
        kit.click(kit.rows(screen, R.id.recyclerDownloads).single(), R.id.buttonPause)
        val paused = kit.rowWithStatus(screen, "Paused")
        assertTrue(kit.visible(paused, R.id.buttonResume))
        // Share on a paused, unfinished row only shows a toast.
        kit.click(paused, R.id.buttonShare)
        assertEquals("The file is not downloaded yet", ShadowToast.getTextOfLatestToast())
        // Releasing held lets the first, paused transfer end. Resume's new request is not the
        // first, so it gets the whole body at once.
        kit.held.countDown()

        kit.click(paused, R.id.buttonResume)
        val file = File(kit.folder, "v.mp4")
        // Remove deletes the file from disk as well as the row.
        kit.click(kit.rowWithStatus(screen, "Completed"), R.id.buttonRemove)
        // The list gives way to the empty widget.
        kit.waitUntil("file and list gone") { !file.exists() && !kit.visible(screen, R.id.recyclerDownloads) }
    }

    @Test
    fun menuPausesResumesAndDeletesAll() {
        val (kit, screen) = startHeldDownload()
        // The Robolectric shadow exposes the activity's options menu, so its items can be clicked
        // directly.
        val menu = shadowOf(kit.activity)
        assertNotNull(menu.optionsMenu.findItem(R.id.actionDeleteAll))

        // Pause all acts on the single held download just as the row's Pause button does.
        menu.clickMenuItem(R.id.actionPauseAll)
        kit.rowWithStatus(screen, "Paused")
        kit.held.countDown()
        menu.clickMenuItem(R.id.actionResumeAll)
        kit.rowWithStatus(screen, "Completed")
        val file = File(kit.folder, "v.mp4")
        assertArrayEquals(bytes, file.readBytes())

        // Delete all also removes the completed file.
        menu.clickMenuItem(R.id.actionDeleteAll)
        kit.waitUntil("file and list gone") { !file.exists() && !kit.visible(screen, R.id.recyclerDownloads) }
    }

    @Test
    fun redirectIsFollowedWithWebViewCookiesAndUserAgent() {
        val kit = start()
        // Set before the tap so the downloader reads it when building its request.
        UserAgentHolder.VALUE = "TestAgent/1.0"
        // Stored for the server's origin, so it matches both /go and /file.
        CookieManager.getInstance().setCookie(kit.url("/"), "session=abc")
        kit.serve("/go") {
            it.responseHeaders.add("Location", kit.url("/file"))
            // An empty body makes respond send length -1, which means no response body.
            kit.respond(it, 302, ByteArray(0))
        }
        kit.serve("/file", bytes)
        kit.foundVideo("/go", "r.mp4")

        kit.tapFoundVideo("r.mp4")
        kit.waitUntil("download") { ShadowToast.getTextOfLatestToast() == "Downloaded: r.mp4" }
        assertArrayEquals(bytes, File(kit.folder, "r.mp4").readBytes())
        // The last exchange is the request that followed the redirect.
        val final = kit.requests.last()
        assertEquals("/file", final.requestURI.path)
        assertEquals("session=abc", final.requestHeaders.getFirst("Cookie"))
        assertEquals("TestAgent/1.0", final.requestHeaders.getFirst("User-Agent"))
    }
}
