/*
 * Follows a Facebook story page through RefactoringBrowserViewModel. receivedTitle on a page
 * showing a story URL makes the model's facebookRepository open a hidden WebView on the same URL.
 * Finishing that page injects a script that reports links to JavaMethod1. The reported links are
 * sized, only the sizeable one is put in the basket, and the hidden page is then dropped.
 * hiddenPage reads the repository's private webView field by reflection, since it is not public.
 */
package com.dorbezo.videodownloader.feature.browser

import android.os.Looper
import android.webkit.WebView
import com.dorbezo.videodownloader.feature.browser.viewmodel.RefactoringBrowserViewModel
import com.dorbezo.videodownloader.feature.browser.web.CustomJavaScriptInterface
import com.dorbezo.videodownloader.repository.service.HiddenPageRepository
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceRepositoryTest {

    @Test
    fun facebookStoryIsSearchedInHiddenPageReportingThroughJavaMethod1() {
        val server = mediaServer()
        try {
            emptyBasket()
            val story = "https://m.facebook.com/story.php?story_fbid=11&id=22"
            val page = WebView(RuntimeEnvironment.getApplication()).apply { loadUrl(story) }
            val model = RefactoringBrowserViewModel(RuntimeEnvironment.getApplication())
            model.receivedTitle(page, "Story")
            // facebookRepository and its WebView may not exist right after receivedTitle, so the
            // test polls until the field holds a page.
            assertTrue(waitFor { hiddenPage(model) != null })
            val hidden = hiddenPage(model)!!
            assertEquals(story, shadowOf(hidden).lastLoadedUrl)

            // The page-finished callback is invoked by hand, since Robolectric loads no real page.
            shadowOf(hidden).webViewClient.onPageFinished(hidden, story)
            assertTrue(shadowOf(hidden).lastLoadedUrl.contains("JavaMethod1.foundFacebookLinks(links)"))
            val js = shadowOf(hidden).getJavascriptInterface("JavaMethod1") as CustomJavaScriptInterface
            // The script reports every link; one that cannot be sized is left out.
            js.foundFacebookLinks(arrayOf(server.url("/size/5000/fb.mp4"), REFUSED_URL))
            shadowOf(Looper.getMainLooper()).idle()
            val found = UrlInfoRepositorySingleton.getAllUrlInfo().value!!.single()
            assertEquals(server.url("/size/5000/fb.mp4"), found.url)
            // Sizes are kept in MiB: 5000 / 1048576 is about 0.00477.
            assertEquals(5000.0 / 1048576, found.size, 1e-12)
            assertTrue(found.name.startsWith("fb") && found.name.endsWith(".mp4"))
            // Null here means the repository's webView field, or the repository itself, is gone
            // once the results are in.
            assertNull("hidden page removed", hiddenPage(model))
        } finally {
            server.stop(0)
        }
    }

    /** The repository's hidden WebView (a private field). */
    private fun hiddenPage(model: RefactoringBrowserViewModel): WebView? =
        model.facebookRepository?.let { repository ->
            HiddenPageRepository::class.java.getDeclaredField("webView")
                .apply { isAccessible = true }.get(repository) as WebView?
        }
}
