/*
 * Runs UrlChecker as its own looper thread against the local media server and collects what its
 * listener reports. Seven URLs are queued. The expected results keep files of at least 102400
 * bytes plus small TIK_TOK and FACEBOOK files, and drop a small OK file, an unreachable URL and a
 * file one byte under the limit. The size reported for kept files is in MiB.
 */
package com.dorbezo.videodownloader.feature.browser

import android.os.Handler
import android.os.Looper
import com.dorbezo.videodownloader.feature.browser.choicelogic.Service
import com.dorbezo.videodownloader.feature.browser.choicelogic.UrlChecker
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlCheckerTest {

    @Test
    fun keepsFilesFrom100KiBAndSmallTikTokAndFacebookButNotUnreadableOnes() {
        val server = mediaServer()
        // Results come back through a Handler on the main looper, so waitFor's looper idling is
        // what delivers them.
        val checker = UrlChecker<String>(Handler(Looper.getMainLooper()))
        val kept = Collections.synchronizedList(ArrayList<UrlInfo>())
        checker.setUrlCheckerListener(object : UrlChecker.UrlCheckerListener<String> {
            override fun onUrlCheck(target: String, urlInfo: UrlInfo?) { kept.add(urlInfo!!) }
        })
        checker.start()
        // onLooperPrepared runs before the looper handles its first message.
        val ready = CountDownLatch(1)
        Handler(checker.looper).post { ready.countDown() }
        assertTrue(ready.await(5, TimeUnit.SECONDS))
        try {
            // Checks run one at a time in queue order, so when the last one arrives all are done.
            checker.queueUrl("a", UrlInfo(server.url("/size/102399/a.mp4"), name = "just under"))
            checker.queueUrl("b", UrlInfo(REFUSED_URL, name = "unreadable", service = Service.TIK_TOK.ordinal))
            checker.queueUrl("c", UrlInfo(server.url("/size/102400/c.mp4"), name = "100 KiB"))
            checker.queueUrl("d", UrlInfo(server.url("/size/10/d.mp4"), name = "tiktok", service = Service.TIK_TOK.ordinal))
            checker.queueUrl("e", UrlInfo(server.url("/size/10/e.mp4"), name = "facebook", service = Service.FACEBOOK.ordinal))
            checker.queueUrl("f", UrlInfo(server.url("/size/10/f.mp4"), name = "ok", service = Service.OK.ordinal))
            checker.queueUrl("g", UrlInfo(server.url("/size/2097152/g.mp4"), name = "last"))
            // Waiting for "last" to appear is enough because, with checks run in queue order, all
            // earlier ones have finished by then.
            assertTrue(waitFor { kept.size >= 4 && kept.last().name == "last" })
            assertEquals(listOf("100 KiB", "tiktok", "facebook", "last"), kept.map { it.name })
            // 102400 / 1048576 = 0.09765625 MiB; below, 2097152 bytes is exactly 2.0.
            assertEquals(0.09765625, kept[0].size, 1e-9)
            assertEquals(2.0, kept[3].size, 1e-9)
        } finally {
            checker.quit()
            server.stop(0)
        }
    }
}
