/*
 * Checks the stored-settings rules. These are MediaLibraryManager's migration to Movies and its
 * fallbacks for a blank path and an unknown load path, and the search engine fallback. The rest
 * cover night mode storage and its effect at start, FileListerDialog's navigation and result, and
 * MemoryUtils' SD-card detection. Tests read and write SharedPreferencesHelper keys directly, so
 * each assertion sees the same stored values the app's classes use.
 */
package com.dorbezo.videodownloader.settings

import android.content.Context
import android.content.ContextWrapper
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.AppDriver
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.daynight.NightMode
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.feature.searchengine.SearchEngine
import com.dorbezo.videodownloader.feature.searchengine.SearchEngineActivity
import com.dorbezo.videodownloader.feature.storageselect.filepicker.FileListerDialog
import com.dorbezo.videodownloader.repository.MediaLibraryManager
import com.dorbezo.videodownloader.repository.SearchEngineRepository
import com.dorbezo.videodownloader.sharedpreferences.SharedPreferencesHelper as Prefs
import com.dorbezo.videodownloader.util.MemoryUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The rules the settings rest on: stored paths, engine, theme, folder picker, SD card detection. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {

    private val app: App = RuntimeEnvironment.getApplication() as App

    @Test
    fun mediaLibraryMigratesOnceToMoviesAndDefaultsBlankPathAndLoadPath() {
        @Suppress("DEPRECATION")
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).path
        val manager = app.appContainer.mediaLibraryManager
        // The app's start (Android 11 and later) has migrated the path to the Movies folder.
        assertTrue(Prefs.getBoolean("key_migrate_to_sdk_30"))
        assertEquals(movies, manager.getUserPath())
        manager.setUserPath("/chosen")
        // A new manager with the flag set leaves the stored path alone. The old manager sees that,
        // as it reads the same stored value.
        MediaLibraryManager(app)
        assertEquals("/chosen", manager.getUserPath())
        Prefs.setBoolean("key_migrate_to_sdk_30", false)
        // With the flag cleared, constructing a manager migrates again and overwrites the chosen
        // path.
        MediaLibraryManager(app)
        assertEquals(movies, manager.getUserPath())

        // A blank path is replaced by Movies/VideoDownloader, both on read and in the stored
        // preference.
        manager.setUserPath(" ")
        val default = File(movies, "VideoDownloader").path
        assertEquals(default, manager.getUserPath())
        assertEquals(default, Prefs.getString("key_user_select_path"))

        assertEquals(LoadPath.ADD_TO_GALLERY, manager.getLoadPath())
        // A stored number that matches no load path reads as ADD_TO_GALLERY.
        Prefs.setInt("key_load_path", 9)
        assertEquals(LoadPath.ADD_TO_GALLERY, manager.getLoadPath())
    }

    @Test
    fun searchEngineFallsBackToGoogleForMissingOrUnknownValue() {
        val repository = SearchEngineRepository(app)
        assertEquals(SearchEngine.GOOGLE, repository.getSearchEngine())
        // A value that names no SearchEngine falls back to GOOGLE, as a missing value does.
        Prefs.setString("key_search_engine", "https://duckduckgo.com/?q=")
        assertEquals(SearchEngine.GOOGLE, repository.getSearchEngine())
    }

    @Test
    fun nightModeIsStoredByNameReadsNightWhenUnsetAndIsAppliedAtStart() {
        // With nothing stored, night mode reads as NIGHT, and start applies MODE_NIGHT_YES.
        assertEquals(NightMode.NIGHT, app.nightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        app.nightMode = NightMode.DAY
        // Stored under DAY_NIGHT_MODE, in preferences named after the package, as the enum name.
        assertEquals("DAY", app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
            .getString("DAY_NIGHT_MODE", null))
        // Calling onCreate again stands for the next start, which applies the stored mode.
        app.onCreate() // the next start
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        app.nightMode = NightMode.AUTO
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun folderPickerListsVisibleFoldersGoesInAndUpAndReturnsTheFolder() {
        val base = File(app.getExternalFilesDir(null), "pick")
        // Two visible folders, one with a subfolder, one hidden folder and one file; only the
        // visible folders should be listed.
        listOf("beta", "Alpha/inner", ".hidden").forEach { File(base, it).mkdirs() }
        File(base, "clip.mp4").writeText("x")
        val activity = Robolectric.buildActivity(SearchEngineActivity::class.java).setup().get()
        fun shown() = ShadowDialog.getLatestDialog() as AlertDialog
        fun path() = shown().findViewById<TextView>(R.id.fileListerPath)!!.text.toString()
        fun labels() = AppDriver.folderRows(shown()).map { it.first }
        fun open(label: String) = AppDriver.folderRows(shown()).first { it.first == label }.second.performClick()

        // A start path that is not a folder is ignored.
        FileListerDialog.createFileListerDialog(activity).apply { setDefaultDir(File(base, "clip.mp4").path) }.show()
        @Suppress("DEPRECATION")
        assertEquals(Environment.getExternalStorageDirectory().path, path())

        var chosen: String? = null
        FileListerDialog.createFileListerDialog(activity).apply {
            setDefaultDir(base.path)
            // The listener gets a File and a path string, and both must name the same folder.
            setOnFileSelectedListener { file, selected -> chosen = selected; assertEquals(file.path, selected) }
        }.show()
        val empty = shown().findViewById<View>(R.id.fileListerEmpty)!!
        // ".." comes first, then Alpha before beta; the hidden folder and the file are left out.
        assertEquals(listOf("..", "Alpha", "beta"), labels())
        open("Alpha")
        open("inner")
        // The empty inner folder lists only "..", and the empty-view text is shown.
        assertEquals(listOf(".."), labels())
        assertEquals(View.VISIBLE, empty.visibility)
        open("..")
        assertEquals(File(base, "Alpha").path, path())
        assertEquals(View.GONE, empty.visibility)
        // The positive button returns the folder currently shown.
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals(File(base, "Alpha").path, chosen)
    }

    @Test
    fun memoryUtilsReportsCardRootsAndPathsOnThem() {
        val card = "/storage/1A2B-3C4D"
        // getExternalFilesDirs returns the primary storage, a null entry and a card's app folder;
        // only the card should count.
        val utils = MemoryUtils(object : ContextWrapper(app) {
            override fun getExternalFilesDirs(type: String?): Array<File?> = arrayOf(
                File("/storage/emulated/0/Android/data/p/files"), null, File("$card/Android/data/p/files"))
        })
        // Only the card's root is reported, cut at its Android folder; the primary storage and the
        // null entry are left out.
        assertEquals(listOf(card), utils.getExternalStorageDirectories())
        assertTrue(utils.isSdCard("$card/"))
        assertTrue(utils.isSdCard("$card/Movies"))
        // A path that only starts with the card's name, without the path separator after it, is
        // not on the card.
        assertFalse(utils.isSdCard("${card}9/Movies"))
        assertFalse(utils.isSdCard("/storage/emulated/0/Movies"))
        // A plain app with no secondary storage, or a null context, gives an empty list.
        assertTrue(MemoryUtils(app).getExternalStorageDirectories().isEmpty())
        assertTrue(MemoryUtils(null).getExternalStorageDirectories().isEmpty())
    }
}
