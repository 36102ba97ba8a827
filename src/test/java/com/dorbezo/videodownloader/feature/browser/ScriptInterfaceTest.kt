/*
 * Feeds CustomJavaScriptInterface the strings and arrays that page scripts pass it, and checks
 * what reaches its callback. The callback adds each observe list to observed and counts
 * removeWebView calls in removed. sendToChecker does nothing, so the tests see only what the
 * interface hands on directly, except the OK path, which is read from the basket. Malformed input
 * must throw, and the final observed.size checks show that empty or failed inputs never call
 * observe. The last test checks the pause BackgroundWebViewContainer waits before running its
 * script.
 */
package com.dorbezo.videodownloader.feature.browser

import android.os.Looper
import android.webkit.WebView
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.feature.browser.choicelogic.Service
import com.dorbezo.videodownloader.feature.browser.web.BackgroundWebViewContainer
import com.dorbezo.videodownloader.feature.browser.web.CustomJavaScriptInterface
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the page scripts hand to the JavaMethod / JavaMethod1 objects, good and malformed. */
@RunWith(RobolectricTestRunner::class)
class ScriptInterfaceTest {

    private val observed = ArrayList<List<UrlResult>>()
    private var removed = 0
    /**
     * JUnit makes a new test instance for each method, so observed and removed start empty in
     * every test.
     */
    private val js = CustomJavaScriptInterface(object : CustomJavaScriptInterface.onCallbackScriptInterface {
        override fun observe(listFoundUrl: ArrayList<UrlResult>) { observed.add(listFoundUrl) }
        override fun removeWebView() { removed++ }
        override fun sendToChecker(url: String, skipCheck: Boolean) {}
    })

    /**
     * fail throws AssertionError, an Error rather than an Exception, so it escapes this catch and
     * still fails the test; any exception from call counts as rejection.
     */
    private fun expectThrows(call: () -> Unit) {
        try { call(); fail("malformed input accepted") } catch (e: Exception) {}
    }

    /**
     * Emptied before each test because the foundOkLinks test reads its results from the basket.
     */
    @Before
    fun setUp() = emptyBasket()

    @Test
    fun getMapTakesObjectOfNameToUrl() {
        js.getMap("""{"720":"http://h/v720.mp4","360":"http://h/v360.mp4"}""")
        // Entries keep the JSON object's order, with each key as the name and each value as the
        // URL.
        assertEquals(listOf(UrlResult("http://h/v720.mp4", name = "720"), UrlResult("http://h/v360.mp4", name = "360")), observed.single())
        js.getMap("{}")
        expectThrows { js.getMap("""["http://h/v.mp4"]""") }
        expectThrows { js.getMap("""{"720":""") }
        expectThrows { js.getMap(null) }
        assertEquals(1, observed.size)
    }

    @Test
    fun getMapRajwapAndDordozTakesArrayOfUrlsNamedByLastSegment() {
        js.getMapRajwapAndDordoz("""["https://rajwap.xyz/media/a/clip.mp4?t=1","https://dordoz.com/b.flv"]""")
        // The name is the last path segment without the query, so ".../clip.mp4?t=1" is named
        // "clip.mp4", while the url field keeps the query.
        assertEquals(listOf("clip.mp4", "b.flv"), observed.single().map { it.name })
        assertEquals("https://rajwap.xyz/media/a/clip.mp4?t=1", observed.single()[0].url)
        js.getMapRajwapAndDordoz("[]")
        expectThrows { js.getMapRajwapAndDordoz("""{"a":"b"}""") }
        expectThrows { js.getMapRajwapAndDordoz("not json") }
        assertEquals(1, observed.size)
    }

    @Test
    fun foundTikTokLinkNeedsQualityAndLink() {
        js.foundTikTokLink(null, "https://v.tiktokcdn.com/a")
        js.foundTikTokLink("720p", null)
        js.foundTikTokLink("720p", "https://v.tiktokcdn.com/a")
        // The two calls with a null argument produce no observe call; single().single() proves
        // that only the third did, with one result.
        val result = observed.single().single()
        assertEquals("https://v.tiktokcdn.com/a", result.url)
        assertEquals(Service.TIK_TOK.ordinal, result.service)
        assertTrue(result.name.startsWith("tik_tok."))
    }

    @Test
    fun foundOkLinksPairsLinksWithQualitiesAndSkipsUnpaired() {
        js.foundOkLinks(arrayOf(), arrayOf())
        assertEquals(0, removed)
        js.foundOkLinks(arrayOf("https://ok/1", "https://ok/2", "https://ok/3"), arrayOf("hd", "sd"))
        // The basket update is posted to the main looper, so it must be run before reading.
        shadowOf(Looper.getMainLooper()).idle()
        val basket = UrlInfoRepositorySingleton.getAllUrlInfo().value!!
        assertEquals(listOf("hd.mp4", "sd.mp4"), basket.map { it.name })
        assertEquals(listOf("https://ok/1", "https://ok/2"), basket.map { it.url })
        assertEquals(1, removed)
    }

    @Test
    fun backgroundPageRunsGetMapScriptOnceResourcesStopFor1s() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        BackgroundWebViewContainer(webView)
        val client = shadowOf(webView).webViewClient
        val looper = shadowOf(Looper.getMainLooper())
        // Resources arrive at 0 ms and 600 ms. At 1200 ms nothing has loaded, because the second
        // resource restarted the 1 s wait. At 1700 ms, 1100 ms after the last resource, the getMap
        // script has been loaded.
        client.onLoadResource(webView, "https://9xbuddy.org/a.js")
        looper.idleFor(Duration.ofMillis(600))
        client.onLoadResource(webView, "https://9xbuddy.org/b.css")
        looper.idleFor(Duration.ofMillis(600))
        assertNull(shadowOf(webView).lastLoadedUrl)
        looper.idleFor(Duration.ofMillis(500))
        val script = shadowOf(webView).lastLoadedUrl
        assertTrue(script, script.startsWith("javascript:") && script.contains("JavaMethod.getMap(forAndroid)"))
    }
}
