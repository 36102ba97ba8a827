package com.dorbezo.videodownloader.settings

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import androidx.lifecycle.ViewModelProviders
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.AppDriver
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Each setting of the settings screen, reached from the bottom bar's options item. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @After
    fun pauseActivities() = AppDriver.pauseStarted()

    private val app: App = RuntimeEnvironment.getApplication() as App

    private fun openSettings(controller: ActivityController<NavigateActivity>): View {
        controller.get().findViewById<View>(R.id.options).performClick()
        AppDriver.idle()
        return controller.get().supportFragmentManager.findFragmentByTag("SettingsFragment")!!.requireView()
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun downloadTarget(activity: NavigateActivity): String {
        val viewModel = ViewModelProviders.of(activity).get(DownloadScreenViewModel::class.java)
        return DownloadFileGenerator(viewModel)
            .getFetchRequestWithGroupId(1, listOf(VideoProgress("http://127.0.0.1/v.mp4", name = "v.mp4")))
            .single().file
    }

    @Test
    fun settingsScreenShowsEachSettingAndAnimatesItsRows() {
        val controller = AppDriver.start()
        val root = openSettings(controller)
        assertEquals("Settings", controller.get().findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals("Google", text(root, R.id.nameSearchEngine))
        assertEquals(app.getString(R.string.need_permission), text(root, R.id.userPath))
        assertTrue(root.findViewById<SwitchMaterial>(R.id.switchLibrary).isChecked)
        assertEquals("Night", text(root, R.id.themeName))
        assertEquals("Version 3.5", text(root, R.id.version))

        // Rows are hidden when the screen shows, then each appears as its animation starts.
        controller.get().findViewById<View>(R.id.web).performClick()
        AppDriver.idle()
        controller.get().findViewById<View>(R.id.options).performClick()
        val fragments = controller.get().supportFragmentManager
        fragments.executePendingTransactions()
        val rows = fragments.findFragmentByTag("SettingsFragment")!!.requireView()
            .findViewById<ViewGroup>(R.id.rootLayout).children.filter { it.id != R.id.releaseDate }.toList()
        rows.forEach { println("row0 ${it.id} visibility=${it.visibility} animation=${it.animation}") }
        assertTrue(rows.all { it.visibility == View.INVISIBLE })
        AppDriver.settle(1000)
        assertTrue(rows.all { it.visibility == View.VISIBLE })
    }

    @Test
    fun searchEngineChoiceIsStoredShownAndUsedByNewTabs() {
        val controller = AppDriver.start()
        val root = openSettings(controller)
        root.findViewById<View>(R.id.searchEngine).performClick()
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(SearchEngineActivity::class.java.name, started.component!!.className)
        controller.pause()

        val engineScreen = Robolectric.buildActivity(SearchEngineActivity::class.java, started).setup().get()
        assertEquals(R.id.google, engineScreen.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
        engineScreen.findViewById<RadioButton>(R.id.bing).performClick()
        assertEquals(SearchEngine.BING, SearchEngineRepository(app).getSearchEngine())
        engineScreen.onSupportNavigateUp()
        assertTrue(engineScreen.isFinishing)

        controller.resume()
        AppDriver.idle()
        assertEquals("Bing", text(root, R.id.nameSearchEngine))
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.search).setText("cats")
        activity.findViewById<View>(R.id.actionSearch).performClick()
        AppDriver.waitFor("search tab") { "https://www.bing.com/search?q=cats" in AppDriver.loadedUrls(activity) }
    }

    @Test
    fun downloadFolderIsAskedForPermissionThenPickedShownAndUsedByDownloads() {
        val controller = AppDriver.start()
        val activity = controller.get()
        val root = openSettings(controller)
        root.findViewById<View>(R.id.downloadLocation).performClick()
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in
                shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(latestDialog())
        shadowOf(activity).clearNextStartedActivities()

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val start = File(app.appContainer.mediaLibraryManager.getUserPath()!!)
        File(start, "Clips").mkdirs()
        root.findViewById<View>(R.id.downloadLocation).performClick()
        AppDriver.idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialog = latestDialog()!!
        assertEquals(start.path, dialog.findViewById<TextView>(R.id.fileListerPath)!!.text.toString())
        AppDriver.folderRows(dialog).first { it.first == "Clips" }.second.performClick()
        val clips = File(start, "Clips").path
        assertEquals(clips, dialog.findViewById<TextView>(R.id.fileListerPath)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()

        assertEquals(clips, text(root, R.id.userPath))
        assertEquals(clips, app.appContainer.mediaLibraryManager.getUserPath())
        assertEquals("file://$clips/v.mp4", downloadTarget(activity))
    }

    @Test
    @Config(shadows = [ContextWithSdCard::class])
    fun withSdCardStorageChoiceScreenHandlesCardAndPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = AppDriver.start()
        val activity = controller.get()
        val root = openSettings(controller)

        root.findViewById<View>(R.id.downloadLocation).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(StorageSelectActivity::class.java.name, request.intent.component!!.className)
        val chooser = Robolectric.buildActivity(StorageSelectActivity::class.java, request.intent).setup().get()
        chooser.findViewById<View>(R.id.sdcard).performClick()
        assertTrue(chooser.isFinishing)
        assertEquals(StorageSelectActivity.RESULT_SDCARD, shadowOf(chooser).resultCode)
        shadowOf(activity).receiveResult(request.intent, shadowOf(chooser).resultCode, null)
        AppDriver.idle()
        assertEquals(ContextWithSdCard.SD_FILES, text(root, R.id.userPath))
        assertEquals(ContextWithSdCard.SD_FILES, app.appContainer.mediaLibraryManager.getUserPath())

        // Phone: the folder picker opens, not on the card but at the phone's storage.
        root.findViewById<View>(R.id.downloadLocation).performClick()
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, StorageSelectActivity.RESULT_PICKER, null)
        AppDriver.idle()
        val picker = latestDialog()!!
        assertTrue(picker.isShowing)
        @Suppress("DEPRECATION")
        assertEquals(android.os.Environment.getExternalStorageDirectory().path,
            picker.findViewById<TextView>(R.id.fileListerPath)!!.text.toString())
    }

    @Test
    fun gallerySwitchIsStoredAndFollowedByDownloads() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = AppDriver.start()
        val activity = controller.get()
        val root = openSettings(controller)
        val userPath = app.appContainer.mediaLibraryManager.getUserPath()
        assertEquals("file://$userPath/v.mp4", downloadTarget(activity))

        root.findViewById<SwitchMaterial>(R.id.switchLibrary).performClick()
        assertEquals(LoadPath.NO_ADD, app.appContainer.mediaLibraryManager.getLoadPath())
        assertEquals("file://$userPath/invisibleForGallery/.nomedia/v.mp4", downloadTarget(activity))

        activity.findViewById<View>(R.id.web).performClick()
        AppDriver.idle()
        assertFalse(openSettings(controller).findViewById<SwitchMaterial>(R.id.switchLibrary).isChecked)
    }

    @Test
    fun themeChoiceIsStoredAppliedAndShown() {
        val controller = AppDriver.start()
        openSettings(controller).findViewById<View>(R.id.nightModeContainer).performClick()
        val dialog = latestDialog()!!
        assertEquals(2, dialog.listView.checkedItemPosition)
        dialog.listView.performItemClick(null, 1, 1L)
        AppDriver.idle()

        assertEquals(NightMode.DAY, app.nightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertFalse(dialog.isShowing)
        val root = controller.get().supportFragmentManager.findFragmentByTag("SettingsFragment")!!.requireView()
        assertEquals("Day", text(root, R.id.themeName))
        root.findViewById<View>(R.id.nightModeContainer).performClick()
        assertEquals(1, latestDialog()!!.listView.checkedItemPosition)
    }

    /** A device with a removable card: getExternalFilesDirs lists the card's app folder second. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class ContextWithSdCard : ShadowContextImpl() {
        companion object {
            const val SD_FILES = "/storage/1A2B-3C4D/Android/data/com.dorbezo.videodownloader/files"
        }

        @Implementation
        override fun getExternalFilesDirs(type: String?): Array<File?> =
            arrayOf(getExternalFilesDir(type), File(SD_FILES))
    }
}
