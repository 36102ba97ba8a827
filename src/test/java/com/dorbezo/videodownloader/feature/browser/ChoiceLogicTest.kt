/*
 * Checks three URL classifiers of the browser's choice logic against tables that map a URL to its
 * expected result. Define.toDefine picks a RefactoringService, whatIsTheService picks a Service or
 * null, and isCorrectURLFor9xbuddy answers true or false. Each test walks its map and passes the
 * URL as the assertion message, so a failure names the URL that broke. The tests share no state
 * and can run in any order.
 */
package com.dorbezo.videodownloader.feature.browser

import com.dorbezo.videodownloader.feature.browser.choicelogic.Define
import com.dorbezo.videodownloader.feature.browser.choicelogic.RefactoringService
import com.dorbezo.videodownloader.feature.browser.choicelogic.Service
import com.dorbezo.videodownloader.feature.browser.choicelogic.isCorrectURLFor9xbuddy
import com.dorbezo.videodownloader.feature.browser.choicelogic.whatIsTheService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChoiceLogicTest {

    @Test
    fun toDefineMatchesWholeUrlOfEachService() {
        val expected = mapOf(
            "https://twitter.com/someone/status/123" to RefactoringService.TWITTER,
            "https://mobile.twitter.com/i/status/9" to RefactoringService.TWITTER,
            "https://twitter.com/someone" to RefactoringService.UNKNOWN,
            "see https://twitter.com/someone/status/123" to RefactoringService.UNKNOWN,
            "https://www.dailymotion.com/video/x7" to RefactoringService.DAILYMOTION,
            "https://dailymotion.com/video/x7" to RefactoringService.UNKNOWN,
            "https://m.ok.ru/dk?st.cmd=movieLayer&st.mvId=5&_prevCmd=x" to RefactoringService.OK,
            "https://m.ok.ru/" to RefactoringService.OK,
            "https://ok.ru/video/5" to RefactoringService.UNKNOWN,
            "https://m.facebook.com/story.php?story_fbid=11&id=22&x=1" to RefactoringService.FACEBOOK,
            "https://www.facebook.com/story.php?story_fbid=11&id=22" to RefactoringService.UNKNOWN,
            "https://m.facebook.com/story.php?story_fbid=ab&id=22" to RefactoringService.UNKNOWN
        )
        // toDefine is called on the Define object itself, with no instance or setup.
        expected.forEach { (url, service) -> assertEquals(url, service, Define.toDefine(url)) }
    }

    @Test
    fun whatIsTheServiceTakesFirstSubstringMatch() {
        // Where two services could match, the expected values show which one wins. A TikTok URL
        // whose query holds "ok.ru" comes out as OK. A bare vimeo root and a Facebook URL over
        // http rather than https both give null.
        val expected = mapOf(
            "https://vimeo.com/123" to Service.VIMEO,
            "https://vimeo.com/" to null,
            "https://m.vk.com/video-1_2" to Service.VK,
            "https://mashable.com/video/cat" to Service.MASHABLE,
            "https://m.ok.ru/video/1" to Service.OK,
            "https://www.tiktok.com/@a/video/1?from=ok.ru" to Service.OK,
            "https://rajwap.xyz/v/1" to Service.RAJWAP,
            "https://dordoz.com/v/1" to Service.DORDOZ,
            "https://m.youtube.com/watch?v=abc" to Service.YOUTUBE,
            "https://vm.tiktok.com/ZM1/" to Service.TIK_TOK,
            "https://m.tiktok.com/v/1" to Service.TIK_TOK,
            "https://m.facebook.com/watch" to Service.FACEBOOK,
            "https://www.facebook.com/x/videos/1" to Service.FACEBOOK,
            "http://www.facebook.com/x" to null,
            "https://example.com/clip.mp4" to null
        )
        expected.forEach { (url, service) -> assertEquals(url, service, url.whatIsTheService()) }
    }

    @Test
    fun only9xbuddyPagesOfTheListedSitesGoToBackgroundPage() {
        // A site must be listed and must also show a page path. yandex needs portal/video, imgur
        // needs /gallery/, and puhutv needs something after the slash. Bare roots and unlisted
        // sites give false.
        val expected = mapOf(
            "https://yandex.ru/portal/video?stream_id=1" to true,
            "https://yandex.ru/video" to false,
            "https://www.flickr.com/photos/a/1" to true,
            "https://imgur.com/gallery/abc" to true,
            "https://imgur.com/abc" to false,
            "https://puhutv.com/dizi" to true,
            "https://puhutv.com/" to false,
            "https://example.com/" to false
        )
        expected.forEach { (url, ok) -> assertEquals(url, ok, url.isCorrectURLFor9xbuddy()) }
    }
}
