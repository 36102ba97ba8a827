/*
 * Runs the download flow from the launcher activity through DownloadTestKit. The kit serves bytes
 * over HTTP, puts a found video in the basket, taps it in the dialog and reads the downloads
 * screen. download() is the shared path: it serves a file, taps it, waits for the "Downloaded:"
 * toast and returns the file in the kit's folder. The tests check the saved bytes and side
 * effects, list order and row buttons, a cut transfer finishing after a restart, and playback
 * leading to the rating dialog. tearDown closes the kit after every test.
 */
package com.dorbezo.videodownloader.feature.downloadscreen

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.VideoView
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.feature.videoplayer.VideoPlayerActivity
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import com.dorbezo.videodownloader.util.ratingdialog.RatingDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 6 and 7 from the launcher activity: download a found video, list it (also after a restart), play it, rate the app. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {

    private val kit = DownloadTestKit()
    /**
     * The pattern repeats every 251 bytes rather than a power of two, so a chunk written at a
     * wrong block offset would not match in assertArrayEquals.
     */
    private val bytes = ByteArray(300_000) { (it % 251).toByte() }

    @After
    fun tearDown() = kit.close()

    private fun download(name: String): File {
        kit.serve("/$name", bytes)
        kit.foundVideo("/$name", name)
        kit.tapFoundVideo(name)
        // The label names the wait in the failure if the toast never appears.
        kit.waitUntil("download of $name") { ShadowToast.getTextOfLatestToast() == "Downloaded: $name" }
        return File(kit.folder, name)
    }

    @Test
    fun foundVideoIsDownloadedToChosenFolder() {
        // A cookie set for the server URL; the check below shows the download request carried it.
        CookieManager.getInstance().setCookie(kit.url("/"), "session=abc")
        val file = download("a.mp4")

        assertArrayEquals(bytes, file.readBytes())
        // A finished download clears the basket and closes the found dialog.
        assertTrue(UrlInfoRepositorySingleton.getAllUrlInfo().value!!.isEmpty())
        assertNull(kit.activity.supportFragmentManager.findFragmentByTag("FoundUrlDialog"))
        assertEquals("session=abc", kit.requests.single().requestHeaders.getFirst("Cookie"))
        val notifications = kit.app.getSystemService(NotificationManager::class.java)
        // The notification channel "video_downloads" must exist under the name "Downloads", and a
        // notification must carry the file name as its title.
        assertEquals("Downloads", notifications.getNotificationChannel("video_downloads").name)
        assertTrue(shadowOf(notifications).allNotifications.any { it.extras.getString("android.title") == "a.mp4" })
    }

    @Test
    fun downloadsScreenListsNewestFirstWithShareAndView() {
        // With no downloads the list gives way to the empty widget behind it.
        assertFalse(kit.visible(kit.openDownloads(), R.id.recyclerDownloads))
        kit.click(kit.activity.window.decorView, R.id.web)
        download("a.mp4")
        val b = download("b.mp4")

        val screen = kit.openDownloads()
        kit.waitUntil("two rows") { kit.rows(screen, R.id.recyclerDownloads).size == 2 }
        val rows = kit.rows(screen, R.id.recyclerDownloads)
        // b.mp4 was downloaded after a.mp4 and comes first, so the list is newest first.
        assertEquals(listOf("b.mp4", "a.mp4"), rows.map { kit.text(it, R.id.downloadName) })
        val row = rows.first()
        assertEquals("Completed", kit.text(row, R.id.downloadStatus))
        assertEquals(100, row.findViewById<ProgressBar>(R.id.downloadProgress).progress)
        assertTrue(kit.text(row, R.id.downloadSize).contains(" / "))
        assertTrue(kit.visible(row, R.id.buttonView))
        // A completed row shows View and hides Pause.
        assertFalse(kit.visible(row, R.id.buttonPause))

        // Share starts a chooser whose EXTRA_INTENT holds a stream Uri from the app's FileProvider
        // authority, pointing at b.mp4.
        kit.click(row, R.id.buttonShare)
        val chooser = shadowOf(kit.activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dorbezo.videodownloader.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("/b.mp4"))

        // With the file deleted, View shows a toast and starts no activity.
        b.delete()
        kit.click(row, R.id.buttonView)
        assertEquals("The video file no longer exists", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(kit.activity).nextStartedActivity)
    }

    @Test
    fun downloadsAreListedAfterRestartAndACutTransferRunsAgain() {
        // serveHeld keeps b.mp4's transfer open. The test waits only for its request to arrive,
        // then downloads a.mp4 while it is still running.
        kit.serveHeld("/b.mp4", bytes)
        kit.foundVideo("/b.mp4", "b.mp4")
        kit.tapFoundVideo("b.mp4")
        kit.waitUntil("transfer of b.mp4") { kit.requests.size == 1 }
        download("a.mp4")

        // After restart, both rows must reach Completed and b.mp4 must hold all its bytes, so the
        // cut transfer was run again.
        kit.restart()
        val screen = kit.openDownloads()
        kit.waitUntil("both completed") {
            kit.rows(screen, R.id.recyclerDownloads).associate { kit.text(it, R.id.downloadName) to kit.text(it, R.id.downloadStatus) } ==
                mapOf("a.mp4" to "Completed", "b.mp4" to "Completed")
        }
        assertArrayEquals(bytes, File(kit.folder, "b.mp4").readBytes())
    }

    @Test
    fun viewPlaysFileThenLowRatingMailsFeedback() {
        val file = download("a.mp4")
        val row = kit.rowWithStatus(kit.openDownloads(), "Completed")
        kit.click(row, R.id.buttonView)
        // View starts the player for a result; that intent is reused to build VideoPlayerActivity.
        val started = shadowOf(kit.activity).nextStartedActivityForResult

        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started.intent).setup().get()
        val video = shadowOf(player.findViewById<VideoView>(R.id.videoView))
        assertEquals(file.path, video.videoPath)
        // Completion, even with a null player, finishes the player activity.
        video.onCompletionListener.onCompletion(null)
        assertTrue(player.isFinishing)

        // Returning RESULT_OK to the launcher activity makes it show the RatingDialog.
        shadowOf(kit.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        kit.idle()
        val dialog = ShadowDialog.getLatestDialog() as RatingDialog
        // A rating of 2 reveals the feedback part. Submitting starts a SENDTO mailto with the text
        // URL-encoded ("too slow" becomes "too%20slow") and dismisses the dialog.
        dialog.findViewById<RatingBar>(R.id.ratingBar)!!.rating = 2f
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.feedbackPart)!!.visibility)
        dialog.findViewById<EditText>(R.id.feedbackText)!!.setText("too slow")
        dialog.findViewById<View>(R.id.feedbackSubmit)!!.performClick()

        val mail = shadowOf(kit.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@example.com?subject=Feedback&body=too%20slow", mail.dataString)
        assertFalse(dialog.isShowing)
    }
}
