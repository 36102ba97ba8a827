/*
 * Checks how outside links reach NavigateActivity: shared text, https deep links at start or
 * through onNewIntent, the legacy referrer broadcast and the Play referrer API. Each case waits
 * until AppDriver sees the expected URL loaded in a tab. The last test opens the encrypt test
 * screen from the Downloads toolbar menu and checks that it encrypts, decrypts and returns the URL
 * as its result. pauseActivities runs after each test.
 */
package com.dorbezo.videodownloader.links

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.dorbezo.videodownloader.AESHelper
import com.dorbezo.videodownloader.AppDriver
import com.dorbezo.videodownloader.AppDriver.click
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.dorbezo.videodownloader.testfeature.TestEncryptActivity
import com.dorbezo.videodownloader.util.SharedPreferencesUtil
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Links that reach the app from outside, and the encrypt test screen. */
@RunWith(RobolectricTestRunner::class)
class LinksInTest {

    @After
    fun pauseActivities() = AppDriver.pauseStarted()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The link is put into the query without escaping, so it relies on AESHelper's URL-safe
     * tokens. A null link becomes the text "null".
     */
    private fun deepLink(link: String?) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://videodownloader.dorbezo.com/open?link=$link"))
            .addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * Waits until the given URL appears among the URLs the activity's web views have loaded.
     */
    private fun waitForTab(activity: Activity, url: String) =
        AppDriver.waitFor("tab $url") { url in AppDriver.loadedUrls(activity) }

    @Test
    fun sharedTextOpensInNewTab() {
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://example.org/watch?v=1")
        waitForTab(AppDriver.start(shared).get(), "https://example.org/watch?v=1")
    }

    @Test
    fun deepLinkWithEncryptedLinkOpensDecryptedUrlAtStart() {
        val url = "https://example.org/clip?id=5&list=ab"
        val intent = deepLink(AESHelper.encrypt(url))
        // Restricted to the app's package, the deep link must resolve to exactly one activity,
        // NavigateActivity.
        val resolved = app.packageManager.queryIntentActivities(Intent(intent).setPackage(app.packageName), 0)
        assertEquals(NavigateActivity::class.java.name, resolved.single().activityInfo.name)

        waitForTab(AppDriver.start(intent).get(), url)
    }

    @Test
    fun deepLinkThroughOnNewIntentOpensUrlAndBadLinkIsReportedAndOpensNothing() {
        val controller = AppDriver.start()
        val activity = controller.get()
        // A token that does not decrypt opens no tab (still one web view) and is reported as
        // "Failed link:" followed by the URI.
        controller.newIntent(deepLink("not-a-token"))
        AppDriver.settle()
        assertEquals(1, AppDriver.webViews(activity).size)
        assertTrue(AppDriver.crashReports().any { it.startsWith("Failed link: https://videodownloader.dorbezo.com/open") })

        controller.newIntent(deepLink(AESHelper.encrypt("https://example.org/new")))
        waitForTab(activity, "https://example.org/new")
    }

    @Test
    fun legacyReferrerBroadcastIsStoredAndItsContentOpens() {
        val activity = AppDriver.start().get()
        val referrer = "utm_source=google-play&utm_content=${AESHelper.encrypt("https://example.org/ref")}&utm_medium=organic"
        AppDriver.sendReferrerBroadcast(referrer)
        waitForTab(activity, "https://example.org/ref")
        // The broadcast's referrer is stored unchanged.
        assertEquals(referrer, SharedPreferencesUtil.getReferrerDataRaw(app))
    }

    @Test
    fun playReferrerApiIsAskedOnFirstLaunchOnlyAndIsUnavailableWithoutPlayStore() {
        // Without a Play Store the library answers FEATURE_NOT_SUPPORTED ("service unavailable on device").
        fun unavailableReports() = ShadowLog.getLogsForTag("ReferInfo").count { it.msg.endsWith(".FEATURE_NOT_SUPPORTED") }
        AppDriver.start()
        // The first start asks the API once and leaves the first-launch flag set because no answer
        // came.
        assertEquals(1, unavailableReports())
        assertTrue(SharedPreferencesUtil.isFirstLaunch(app))

        // Once the first launch is marked done, a second start does not ask again, so the count
        // stays at 1.
        SharedPreferencesUtil.setFirstLaunch(app)
        AppDriver.start()
        assertEquals(1, unavailableReports())
    }

    @Test
    fun playReferrerApiContentOpensAndEndsFirstLaunch() {
        val referrer = "utm_source=google-play&utm_content=${AESHelper.encrypt("https://example.org/play")}&utm_term=x"
        AppDriver.installPlayStore(referrer)
        val activity = AppDriver.start().get()
        waitForTab(activity, "https://example.org/play")
        assertFalse(SharedPreferencesUtil.isFirstLaunch(app))
        // The referrer from the API is stored whole under its own key.
        assertEquals(referrer, SharedPreferencesUtil.getNewApiReferer(app))
    }

    @Test
    fun encryptTestScreenFromDownloadsMenuEncryptsDecryptsAndSendsUrlBack() {
        val activity = AppDriver.start().get()
        // The test item lives in the toolbar menu shown by the Downloads screen.
        activity.click(R.id.folder)
        AppDriver.idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.actionGoToTest).isVisible)
        menu.performIdentifierAction(R.id.actionGoToTest, 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TestEncryptActivity::class.java.name, started.component!!.className)

        // Started from the recorded intent, since Robolectric does not launch the next activity
        // itself.
        val screen = Robolectric.buildActivity(TestEncryptActivity::class.java, started).setup().get()
        fun field(id: Int) = screen.findViewById<EditText>(id)
        // Sending with an empty field shows a toast and leaves the screen open.
        screen.click(R.id.send)
        assertEquals("Url empty", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        val url = "https://example.org/v?id=7"
        field(R.id.editText).setText(url)
        // The button ids keep their spelling from the layout.
        screen.click(R.id.enccript)
        val token = field(R.id.encriptedText).text.toString()
        assertTrue(token.isNotEmpty() && token != url)
        screen.click(R.id.decript)
        assertEquals(url, field(R.id.decriptedText).text.toString())
        // Send finishes the screen with RESULT_OK and the URL from the input field in
        // EXTRA_URL_ENCRYPT.
        screen.click(R.id.send)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(url, shadowOf(screen).resultIntent.getStringExtra(TestEncryptActivity.EXTRA_URL_ENCRYPT))
    }
}
