/*
 * Checks AESHelper's encrypt and decrypt round trip, and how NavigateActivity handles a referrer
 * string with two utm_content values. The first value decrypts and the second does not. Both
 * referrer paths are tested: the legacy broadcast sent after start, and the Play referrer
 * installed before start. Crash reports must carry the whole raw string.
 */
package com.dorbezo.videodownloader.links

import android.net.Uri
import com.dorbezo.videodownloader.AESHelper
import com.dorbezo.videodownloader.AppDriver
import com.dorbezo.videodownloader.util.SharedPreferencesUtil
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** AESHelper's protocol and the referrer parsing rules of NavigateActivity. */
@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {

    @After
    fun pauseActivities() = AppDriver.pauseStarted()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aesTokenRoundTripsSurvivesQueryParameterAndWrongInputGivesNull() {
        // The URL mixes non-ASCII letters, &, + and # to check that the round trip keeps every
        // character.
        val url = "https://example.org/watch?v=Ää&list=1+2#t=3"
        val token = AESHelper.encrypt(url)!!
        assertTrue(token, token.matches(Regex("[A-Za-z0-9_-]+")))
        assertEquals(url, AESHelper.decrypt(token))
        assertEquals(token, Uri.parse("https://videodownloader.dorbezo.com/?link=$token").getQueryParameter("link"))
        // Each input that is missing, blank, foreign, cut short or padded makes decrypt return
        // null rather than throw.
        listOf(null, "", "  ", "not a token!", token.dropLast(3), token + "AAAA")
            .forEach { assertNull(it, AESHelper.decrypt(it)) }
    }

    @Test
    fun legacyReferrerSkipsContentInFirstPlaceAndReportsContentThatDoesNotDecrypt() {
        val activity = AppDriver.start().get()
        val raw = "utm_content=${AESHelper.encrypt("https://example.org/first")}&utm_source=x&utm_content=garbage"
        AppDriver.sendReferrerBroadcast(raw)
        AppDriver.settle()
        // The activity still has a single web view, and the undecryptable value is reported with
        // the whole raw referrer.
        assertEquals(1, AppDriver.webViews(activity).size)
        assertTrue("Failed rawData in handleRawReferStringData: $raw" in AppDriver.crashReports())
    }

    @Test
    fun playReferrerSkipsContentInFirstPlaceAndReportsContentThatDoesNotDecrypt() {
        val raw = "utm_content=${AESHelper.encrypt("https://example.org/first")}&utm_medium=x&utm_content=garbage"
        AppDriver.installPlayStore(raw)
        val activity = AppDriver.start().get()
        AppDriver.settle()
        assertEquals(1, AppDriver.webViews(activity).size)
        assertTrue("Fail handle refer data from new api. Raw string refer: $raw" in AppDriver.crashReports())
        // The Play referrer path ends the first launch even when one of its values fails.
        assertFalse(SharedPreferencesUtil.isFirstLaunch(app))
    }
}
