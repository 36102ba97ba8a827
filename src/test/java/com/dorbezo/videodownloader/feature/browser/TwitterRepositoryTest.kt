/*
 * A local server answers as the Twitter API, and TwitterRepository is pointed at it by storing the
 * server root under TwitterRepository.KEY_API_URL before each test. The flow is a POST to
 * guest/activate.json for a guest token, then a conversation request that carries the token in
 * x-guest-token and returns video variants. The handlers run on server threads and write what they
 * receive into seen, which is why it is a concurrent map. Each test gets a fresh server from
 * mediaServer, so the /size/ path also answers the size checks.
 */
package com.dorbezo.videodownloader.feature.browser

import android.os.Looper
import android.webkit.WebView
import com.dorbezo.videodownloader.feature.browser.choicelogic.Service
import com.dorbezo.videodownloader.feature.browser.viewmodel.RefactoringBrowserViewModel
import com.dorbezo.videodownloader.repository.service.twitter.TwitterRepository
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import com.dorbezo.videodownloader.sharedpreferences.SharedPreferencesHelper
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A local server plays the Twitter API; the repository is pointed at it through its setting. */
@RunWith(RobolectricTestRunner::class)
class TwitterRepositoryTest {

    private lateinit var server: HttpServer
    private val seen = ConcurrentHashMap<String, String>()

    /**
     * Sends the exact byte length as Content-Length, then closes the body, which ends the
     * exchange.
     */
    private fun reply(ex: com.sun.net.httpserver.HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Before
    fun setUp() {
        server = mediaServer()
        server.createContext("/1.1/guest/activate.json") { ex ->
            seen["auth"] = ex.requestMethod + " " + ex.requestHeaders.getFirst("Authorization")
            reply(ex, 200, """{"guest_token":"g-42"}""")
        }
        server.createContext("/2/timeline/conversation/") { ex ->
            seen["guest"] = ex.requestHeaders.getFirst("x-guest-token")
            // Each variant URL points into /size/2048, so every file sizes as 2048 bytes; the
            // resolution segment that follows is what the basket names are expected to use.
            val media = server.url("/size/2048/ext_tw_video/1/pu/vid")
            // Of the three variants, the m3u8 playlist has no bitrate and is not video/mp4; only
            // the two mp4 ones are expected in the basket.
            reply(ex, 200, """{"globalObjects":{"tweets":{"123":{"extended_entities":{"media":[{"video_info":{"variants":[
                {"content_type":"application/x-mpegURL","url":"${server.url("/pl/123.m3u8")}"},
                {"bitrate":832000,"content_type":"video/mp4","url":"$media/640x360/a.mp4"},
                {"bitrate":2176000,"content_type":"video/mp4","url":"$media/1280x720/b.mp4"}
                ]}}]}}}}}""")
        }
        // url("") is the bare server root, so the repository's own paths such as
        // /1.1/guest/activate.json land on the handlers above.
        SharedPreferencesHelper.setString(TwitterRepository.KEY_API_URL, server.url(""))
        emptyBasket()
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun tweetPageTitlePutsOneVideoPerResolutionInBasket() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        webView.loadUrl("https://twitter.com/someone/status/123")
        RefactoringBrowserViewModel(RuntimeEnvironment.getApplication()).receivedTitle(webView, "Tweet")

        val basket = UrlInfoRepositorySingleton.getAllUrlInfo()
        // Exactly two entries, because the playlist variant is not kept.
        assertTrue(waitFor { basket.value!!.size == 2 })
        val byName = basket.value!!.associateBy { it.name }
        assertEquals(setOf("640x360", "1280x720"), byName.keys)
        assertTrue(byName.getValue("1280x720").url.endsWith("/1280x720/b.mp4"))
        assertEquals(Service.TWITTER.ordinal, byName.getValue("640x360").service)
        // 2048 bytes / 1048576 = 0.001953125 MiB.
        assertEquals(2048.0 / 1048576, byName.getValue("640x360").size, 1e-12)
        assertEquals("POST Bearer YOUR_TWITTER_BEARER_TOKEN", seen["auth"])
        assertEquals("g-42", seen["guest"])
    }

    @Test
    fun refusedAuthorizationOrMissingTweetThrows() {
        // createContext rejects a path that already has a handler, so the old one is removed
        // first.
        server.removeContext("/1.1/guest/activate.json")
        server.createContext("/1.1/guest/activate.json") { ex -> reply(ex, 403, "{}") }
        try {
            runBlocking { TwitterRepository().searchVideoFile("https://twitter.com/a/status/123") }
            fail("authorization refused")
        } catch (e: Throwable) {
            assertEquals("Error authorization", e.message)
        }

        server.removeContext("/1.1/guest/activate.json")
        server.createContext("/1.1/guest/activate.json") { ex -> reply(ex, 200, """{"guest_token":"g"}""") }
        // The token now succeeds, but the conversation handler only has tweet "123", so looking up
        // 999 must raise JSONException; any other error type, including fail's AssertionError,
        // escapes the catch.
        try {
            runBlocking { TwitterRepository().searchVideoFile("https://twitter.com/a/status/999") }
            fail("tweet 999 is not in the answer")
        } catch (e: org.json.JSONException) {
        }
    }
}
