package com.dorbezo.videodownloader.links

import android.content.Intent
import android.net.Uri
import com.dorbezo.videodownloader.AESHelper
import com.dorbezo.videodownloader.AppDriver
import com.dorbezo.videodownloader.util.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
        val url = "https://example.org/watch?v=Ää&list=1+2#t=3"
        val token = AESHelper.encrypt(url)!!
        assertTrue(token, token.matches(Regex("[A-Za-z0-9_-]+")))
        assertEquals(url, AESHelper.decrypt(token))
        assertEquals(token, Uri.parse("https://videodownloader.dorbezo.com/?link=$token").getQueryParameter("link"))
        assertNull(AESHelper.encrypt(null))
        listOf(null, "", "  ", "not a token!", token.dropLast(3), token + "AAAA")
            .forEach { assertNull(it, AESHelper.decrypt(it)) }
    }

    @Test
    fun legacyReferrerSkipsContentInFirstPlaceAndReportsContentThatDoesNotDecrypt() {
        val activity = AppDriver.start().get()
        val raw = "utm_content=${AESHelper.encrypt("https://example.org/first")}&utm_source=x&utm_content=garbage"
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", raw))
        AppDriver.settle()
        assertEquals(1, AppDriver.webViews(activity).size)
        assertTrue("Failed rawData in handleRawReferStringData: $raw" in Links.crashReports())
    }

    @Test
    fun playReferrerSkipsContentInFirstPlaceAndReportsContentThatDoesNotDecrypt() {
        val raw = "utm_content=${AESHelper.encrypt("https://example.org/first")}&utm_medium=x&utm_content=garbage"
        Links.installPlayStore(raw)
        val activity = AppDriver.start().get()
        AppDriver.settle()
        assertEquals(1, AppDriver.webViews(activity).size)
        assertTrue("Fail handle refer data from new api. Raw string refer: $raw" in Links.crashReports())
        assertFalse(SharedPreferencesUtil.isFirstLaunch(app))
    }
}
