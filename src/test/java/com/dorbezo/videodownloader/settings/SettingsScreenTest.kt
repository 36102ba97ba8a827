/*
 * Tests the settings screen in a Robolectric-run app. Each test starts the navigate activity
 * through AppDriver, opens the fragment tagged "SettingsFragment" from the options item and drives
 * one setting. It then checks three things: what the row shows, what is stored (the shared media
 * library manager, SearchEngineRepository, app.nightMode) and what other features do with the
 * choice (the URL a search tab loads, the file a download is written to). The app and library
 * fields are shared by every test, and started activities are paused after each one. One test
 * swaps in a ContextImpl shadow so the device reports a removable card.
 */
package com.dorbezo.videodownloader.settings

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import androidx.lifecycle.ViewModelProviders
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.AppDriver
import com.dorbezo.videodownloader.AppDriver.click
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.daynight.NightMode
import com.dorbezo.videodownloader.db.entity.VideoProgress
import com.dorbezo.videodownloader.feature.downloadscreen.DownloadScreenViewModel
import com.dorbezo.videodownloader.feature.downloadscreen.tool.DownloadFileGenerator
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.dorbezo.videodownloader.feature.searchengine.SearchEngine
import com.dorbezo.videodownloader.feature.searchengine.SearchEngineActivity
import com.dorbezo.videodownloader.feature.storageselect.StorageSelectActivity
import com.dorbezo.videodownloader.repository.SearchEngineRepository
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The card's app folder as reported by ContextWithSdCard; the shown and stored download path are
 * compared to this exact string once the card is chosen.
 */
private const val SD_FILES = "/storage/1A2B-3C4D/Android/data/com.dorbezo.videodownloader/files"

/** Each setting of the settings screen, reached from the bottom bar's options item. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    /**
     * Runs after every test, passed or failed, so the activities a test started are handed to
     * AppDriver.pauseStarted before the next test.
     */
    @After
    fun pauseActivities() = AppDriver.pauseStarted()

    /**
     * The cast throws ClassCastException unless Robolectric's application is App, which every test
     * here relies on.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Read by the tests to check what a setting stored: the user download path and the load path.
     */
    private val library = app.appContainer.mediaLibraryManager

    /**
     * Clicks the options item, lets AppDriver idle, then finds the fragment by tag; the !! fails
     * the test when no such fragment was added, and requireView throws when it has no view yet.
     */
    private fun openSettings(activity: NavigateActivity): View {
        activity.click(R.id.options)
        AppDriver.idle()
        return activity.supportFragmentManager.findFragmentByTag("SettingsFragment")!!.requireView()
    }

    /**
     * Reads a TextView's text as a String; a missing id gives a NullPointerException rather than a
     * failed assertion.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The dialog shown most recently, or null when none was shown; a shown dialog that is not an
     * AlertDialog makes the cast throw.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun downloadTarget(activity: NavigateActivity) =
        DownloadFileGenerator(ViewModelProviders.of(activity).get(DownloadScreenViewModel::class.java))
            .getFetchRequestWithGroupId(1, listOf(VideoProgress("http://127.0.0.1/v.mp4", name = "v.mp4"))).single().file

    /**
     * Unlike openSettings, this runs only the pending fragment transaction, so the rows can be
     * checked before any row animation has begun.
     */
    @Test
    fun settingsScreenShowsEachSettingAndAnimatesItsRows() {
        val activity = AppDriver.start().get()
        activity.click(R.id.options)
        activity.supportFragmentManager.executePendingTransactions()
        val root = activity.supportFragmentManager.findFragmentByTag("SettingsFragment")!!.requireView()
        // Rows are hidden when the screen shows, then each appears as its animation starts.
        val rows = root.findViewById<ViewGroup>(R.id.rootLayout).children.filter { it.id != R.id.releaseDate }.toList()
        // Every child of rootLayout except releaseDate must start INVISIBLE.
        assertTrue(rows.all { it.visibility == View.INVISIBLE })
        // After AppDriver.settle(1000) the row animations are expected to have started, so every
        // row must be VISIBLE.
        AppDriver.settle(1000)
        assertTrue(rows.all { it.visibility == View.VISIBLE })
        assertEquals("Google", root.text(R.id.nameSearchEngine))
        // No storage permission is granted in this test, so the path row must show the
        // need_permission string instead of a folder.
        assertEquals(app.getString(R.string.need_permission), root.text(R.id.userPath))
        assertTrue(root.findViewById<SwitchMaterial>(R.id.switchLibrary).isChecked)
        assertEquals("Night", root.text(R.id.themeName))
        assertEquals("Version 3.5", root.text(R.id.version))
    }

    @Test
    fun searchEngineChoiceIsStoredShownAndUsedByNewTabs() {
        // The controller is kept because the test pauses and resumes this activity around the
        // visit to the engine list.
        val controller = AppDriver.start()
        val activity = controller.get()
        val root = openSettings(activity)
        root.click(R.id.searchEngine)
        // Takes the next started intent off the shadow's queue; it must target
        // SearchEngineActivity.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SearchEngineActivity::class.java.name, started.component!!.className)
        controller.pause()
        // The engine list is built from the very intent the settings screen sent, so any extras it
        // carries reach the new activity.
        val engines = Robolectric.buildActivity(SearchEngineActivity::class.java, started).setup().get()
        assertEquals(R.id.google, engines.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
        engines.click(R.id.bing)
        // A fresh SearchEngineRepository reads the stored choice, so this passes only if the click
        // saved Bing, not just checked the button.
        assertEquals(SearchEngine.BING, SearchEngineRepository(app).getSearchEngine())

        // The settings row is read only after the resume and idle, so the new name must be picked
        // up on returning to the screen.
        controller.resume()
        AppDriver.idle()
        assertEquals("Bing", root.text(R.id.nameSearchEngine))
        activity.findViewById<EditText>(R.id.search).setText("cats")
        activity.click(R.id.actionSearch)
        // Waits until the tab opened by the search has loaded Bing's query URL for "cats".
        AppDriver.waitFor("search tab") { "https://www.bing.com/search?q=cats" in AppDriver.loadedUrls(activity) }
    }

    @Test
    fun downloadFolderIsAskedForPermissionThenPickedShownAndUsedByDownloads() {
        val activity = AppDriver.start().get()
        val root = openSettings(activity)
        root.click(R.id.downloadLocation)
        // Without the permission, the first click must request WRITE_EXTERNAL_STORAGE and show no
        // folder picker yet.
        assertTrue(WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(dialog())

        // The user path must be non-null even before the grant; a "Clips" folder is created in it
        // so the picker has a row to enter.
        val start = File(library.getUserPath()!!)
        val clips = File(start, "Clips").apply { mkdirs() }.path
        // Granted: the folder choice opens without a second tap.
        AppDriver.answerPermissions(activity, grant = true)
        // Without the card shadow no storage chooser is started; granting alone opens the picker.
        assertNull(shadowOf(activity).nextStartedActivity)
        val picker = dialog()!!
        // The picker starts at the current user path.
        assertEquals(start.path, picker.window!!.decorView.text(R.id.fileListerPath))
        // folderRows gives pairs of a name and its row; clicking the "Clips" row must move the
        // picker into that folder.
        AppDriver.folderRows(picker).first { it.first == "Clips" }.second.performClick()
        assertEquals(clips, picker.window!!.decorView.text(R.id.fileListerPath))
        // The positive button confirms the folder shown, which must then be the row text, the
        // stored path and the download folder.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals(clips, root.text(R.id.userPath))
        assertEquals(clips, library.getUserPath())
        assertEquals("file://$clips/v.mp4", downloadTarget(activity))
    }

    @Test
    @Config(shadows = [ContextWithSdCard::class])
    fun withSdCardStorageChoiceScreenHandlesCardAndPhone() {
        // Granted before start, so the click goes straight to the storage chooser with no
        // permission request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = AppDriver.start().get()
        val root = openSettings(activity)
        root.click(R.id.downloadLocation)
        // The request that started the chooser; its intent is reused below to answer it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(StorageSelectActivity::class.java.name, request.intent.component!!.className)
        val chooser = Robolectric.buildActivity(StorageSelectActivity::class.java, request.intent).setup().get()
        chooser.click(R.id.sdcard)
        // Choosing the card sets RESULT_SDCARD on the chooser, but the result does not travel back
        // by itself.
        assertEquals(StorageSelectActivity.RESULT_SDCARD, shadowOf(chooser).resultCode)
        // The result is handed to the settings activity by hand, with the request's intent and no
        // data.
        shadowOf(activity).receiveResult(request.intent, StorageSelectActivity.RESULT_SDCARD, null)
        AppDriver.idle()
        // The card's folder is used as is, with no picker.
        assertEquals(SD_FILES, root.text(R.id.userPath))
        assertEquals(SD_FILES, library.getUserPath())

        // Phone: the folder picker opens, not on the card but at the app's folder on the phone.
        root.click(R.id.downloadLocation)
        // The first request's intent is reused for the second click; RESULT_PICKER must open the
        // folder picker instead of setting a path.
        shadowOf(activity).receiveResult(request.intent, StorageSelectActivity.RESULT_PICKER, null)
        AppDriver.idle()
        assertEquals(app.getExternalFilesDir(null)!!.path, dialog()!!.window!!.decorView.text(R.id.fileListerPath))
    }

    @Test
    fun gallerySwitchIsStoredAndFollowedByDownloads() {
        // Granted up front so the switch works and the user path exists for the download target
        // check.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = AppDriver.start().get()
        // The switch starts checked, so one click turns it off.
        openSettings(activity).click(R.id.switchLibrary)
        assertEquals(LoadPath.NO_ADD, library.getLoadPath())
        assertEquals("file://${library.getUserPath()}/invisibleForGallery/.nomedia/v.mp4", downloadTarget(activity))
        // Leaving for the web tab and opening settings again checks that the switch is read back
        // from storage.
        activity.click(R.id.web)
        AppDriver.idle()
        assertFalse(openSettings(activity).findViewById<SwitchMaterial>(R.id.switchLibrary).isChecked)
    }

    @Test
    fun themeChoiceIsStoredAppliedAndShown() {
        val controller = AppDriver.start()
        openSettings(controller.get()).click(R.id.nightModeContainer)
        val choice = dialog()!!
        // Night, the default shown by the first test, is item 2 of the choice list.
        assertEquals(2, choice.listView.checkedItemPosition)
        // Clicks item 1 (position 1, id 1), which must select Day.
        choice.listView.performItemClick(null, 1, 1L)
        AppDriver.idle()
        assertEquals(NightMode.DAY, app.nightMode)
        // The choice must also reach AppCompatDelegate's default night mode, not only the app's
        // stored value.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertFalse(choice.isShowing)
        // The fragment is looked up again through the controller rather than reused from before
        // the theme change.
        val root = controller.get().supportFragmentManager.findFragmentByTag("SettingsFragment")!!.requireView()
        assertEquals("Day", root.text(R.id.themeName))
        root.click(R.id.nightModeContainer)
        // Reopening the dialog must show the stored choice, item 1, as checked.
        assertEquals(1, dialog()!!.listView.checkedItemPosition)
    }

    /** A device with a removable card: getExternalFilesDirs lists the card's app folder second. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class ContextWithSdCard : ShadowContextImpl() {
        /**
         * Lists the normal external files folder first and the card folder second, so the app sees
         * two storages.
         */
        @Implementation
        override fun getExternalFilesDirs(type: String?): Array<File?> = arrayOf(getExternalFilesDir(type), File(SD_FILES))
    }
}
