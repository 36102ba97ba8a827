/*
 * Builds the settings screen. After the view is created, each row (search engine, download folder,
 * gallery switch, version, theme) is wired to a SettingsViewModel that reads and stores the
 * values. Every resume replays a staggered slide-in animation and refreshes the search engine
 * name. Choosing a download folder runs in steps: a permission request, then either a
 * storage-select activity whose answer returns through onActivityResult, or, when no external
 * storage directories are found, a folder list dialog opened directly.
 */
package com.dorbezo.videodownloader.feature.settings

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.ViewModelProviders
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.daynight.NightMode
import com.dorbezo.videodownloader.extensions.takePermission
import com.dorbezo.videodownloader.extensions.toastShort
import com.dorbezo.videodownloader.feature.NavigateBaseFragment
import com.dorbezo.videodownloader.feature.downloadscreen.tool.LoadPath
import com.dorbezo.videodownloader.feature.searchengine.SearchEngineActivity
import com.dorbezo.videodownloader.feature.storageselect.StorageSelectActivity
import com.dorbezo.videodownloader.feature.storageselect.filepicker.FileListerDialog
import com.dorbezo.videodownloader.util.MemoryUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsFragment : NavigateBaseFragment() {

    companion object {
        fun newInstance(): SettingsFragment = SettingsFragment()

        /**
         * Request codes that onActivityResult compares against to tell which launched screen
         * returned a result.
         */
        private const val FOLDER_PICKER_CODE = 503
        private const val REQUEST_SELECT_STORAGE = 506
    }

    // Assigned in setupViewModel, which onViewCreated calls before any other setup step; reading
    // it earlier throws UninitializedPropertyAccessException.
    private lateinit var settingsViewModel: SettingsViewModel

    override fun returnNestedView(): View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.activity_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run first, because every setup call below reads settingsViewModel.
        setupViewModel()
        setupSearchEngine()
        setupDownloadLocation()
        setupSwitchLibrary()
        setupVersionInfo()
        setupSwitchTheme()
    }

    // Maps the stored NightMode to an index into the theme_item array (auto 0, day 1, night 2), so
    // the array must list its labels in that order. The matching label is shown, and that index is
    // preselected in the choice dialog.
    private fun setupSwitchTheme() {
        val modes = resources.getStringArray(R.array.theme_item)

        val currentMode = when (App.getInstance().nightMode) {
            NightMode.AUTO -> 0
            NightMode.DAY -> 1
            NightMode.NIGHT -> 2
        }

        themeName.text = modes[currentMode]

        nightModeContainer.setOnClickListener {
            val alertDialog = MaterialAlertDialogBuilder(requireContext()).apply {
                // Any index other than 1 or 2 means auto, which follows the system on Android 10
                // (Q) and later and falls back to night mode below it. Calling setupSwitchTheme
                // afterwards refreshes the label and replaces the click listener, because
                // currentMode was captured when the old listener was set.
                setSingleChoiceItems(modes, currentMode) { dialog, chooseMode ->
                    dialog.dismiss()

                    val nightModeValue = when (chooseMode) {
                        1 -> {
                            App.getInstance().nightMode = NightMode.DAY
                            AppCompatDelegate.MODE_NIGHT_NO
                        }
                        2 -> {
                            App.getInstance().nightMode = NightMode.NIGHT
                            AppCompatDelegate.MODE_NIGHT_YES
                        }
                        else -> {
                            App.getInstance().nightMode = NightMode.AUTO
                            if(SDK_INT >= Build.VERSION_CODES.Q) {
                                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                            } else {
                                AppCompatDelegate.MODE_NIGHT_YES
                            }
                        }
                    }

                    AppCompatDelegate.setDefaultNightMode(nightModeValue)
                    setupSwitchTheme()
                }
            }
            alertDialog.show()
        }
    }

    // Shows the stored path only when the fragment has an activity and WRITE_EXTERNAL_STORAGE is
    // granted. A null activity short-circuits to the permission message, and a null stored path
    // shows the fixed "Path error" text.
    private fun updateUserPath() {
        val path =
            if (activity == null || activity?.let {
                    ContextCompat.checkSelfPermission(
                        it,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                } != PackageManager.PERMISSION_GRANTED
            ) {
                getString(R.string.need_permission)
            } else {
                settingsViewModel.getUserPath() ?: "Path error"
            }
        userPath.text = path
    }

    // The switch is set from the stored value before the listener is attached, so this initial
    // check does not write the value back.
    private fun setupSwitchLibrary() {
        when (settingsViewModel.loadPath) {
            LoadPath.ADD_TO_GALLERY -> switchLibrary.isChecked = true
            LoadPath.NO_ADD -> switchLibrary.isChecked = false
        }
        switchLibrary.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                settingsViewModel.loadPath = LoadPath.ADD_TO_GALLERY
            } else {
                settingsViewModel.loadPath = LoadPath.NO_ADD
            }
        }
    }

    // Clicking the row goes through takePermission with a message explaining the need, and
    // handlerAllowPermission is the callback. The label is filled at once, whatever the permission
    // state.
    private fun setupDownloadLocation() {
        downloadLocation.setOnClickListener {
            context?.takePermission(
                { handlerAllowPermission() },
                messageId = R.string.message_dialog_need_permission_for_select_path
            )
        }

        updateUserPath()
    }

    // Opens a directory-only file lister and, on a pick, stores the path through the view model
    // and refreshes the label. Nothing happens when the fragment has no context.
    private fun showDialogPickerFolder() {
        context?.let { ctx ->
            val fileDialog =
                FileListerDialog.createFileListerDialog(ctx).apply {
                    // A stored path is used as the dialog's starting folder only when it is not on
                    // the SD card; with one on the card the dialog starts at the app's own folder
                    // on the phone.
                    settingsViewModel.getUserPath()?.let {
                        if (MemoryUtils(ctx).isSdCard(it)) {
                            ctx.getExternalFilesDir(null)?.let { dir -> setDefaultDir(dir.path) }
                        } else {
                            setDefaultDir(it)
                        }
                    }
                    setFileFilter(FileListerDialog.FILE_FILTER.DIRECTORY_ONLY)
                    setOnFileSelectedListener { _, path ->
                        settingsViewModel.setUserPath(path)
                        updateUserPath()
                    }
                }
            fileDialog.show()
        }
    }

    // Runs on every return to the screen, so a search engine picked in SearchEngineActivity
    // appears here without reloading the fragment.
    override fun onResume() {
        super.onResume()
        showAnimation()
        updateData()
    }

    private fun updateData() {
        nameSearchEngine.text = settingsViewModel.searchEngine.nameSearch
    }

    private fun setupViewModel() {
        settingsViewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)
    }

    private fun setupSearchEngine() {
        searchEngine.setOnClickListener {
            context?.let {
                startActivity(
                    SearchEngineActivity.newIntent(
                        it
                    )
                )
            }
        }
    }

    // The version text is formatted from a fixed string rather than read from the package, and the
    // release date row is hidden.
    private fun setupVersionInfo() {
        version.text = getString(R.string.version_name, "3.5")
        releaseDate.visibility = View.GONE
    }

    override fun returnTitle(): String = getString(R.string.title_settings)

    // The folder picker returns its path in an extra named "data", and a trailing slash is
    // appended before storing, e.g. /storage/emulated/0/Movies becomes
    // /storage/emulated/0/Movies/. Storage-select result codes other than the two handled below
    // are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FOLDER_PICKER_CODE && resultCode == RESULT_OK) {
            data?.extras?.getString("data")?.let {
                settingsViewModel.setUserPath("$it/")
                updateUserPath()
            }
        } else if (requestCode == REQUEST_SELECT_STORAGE) {
            when (resultCode) {
                // SD card chosen: use the second external files dir
                StorageSelectActivity.RESULT_SDCARD -> {
                    context?.let {
                        // getExternalFilesDirs lists primary storage first, so index 1 is the
                        // first secondary volume. An entry is null when its volume is unavailable,
                        // so both a short list and a null entry show an error toast and keep the
                        // old path.
                        val dirs =
                            ContextCompat.getExternalFilesDirs(
                                it,
                                null
                            )
                        (dirs.toCollection(ArrayList()).let {
                            if (it.size > 1) {
                                val secondaryDir = it[1]

                                if (secondaryDir != null) {
                                    settingsViewModel.setUserPath(secondaryDir.path)
                                } else {
                                    getString(R.string.error_select_path).toastShort()
                                }
                            } else {
                                getString(R.string.error_select_path).toastShort()
                            }
                        }
                                )
                        // Runs after an error too, so the label always shows whatever path is
                        // currently stored.
                        updateUserPath()
                    }
                }
                // internal storage chosen: pick a folder
                StorageSelectActivity.RESULT_PICKER -> {
                    showDialogPickerFolder()
                }
            }
        }
    }

    // When any external storage directory exists, the user first chooses between SD card and
    // internal storage. Otherwise the folder dialog opens directly.
    private fun handlerAllowPermission() {
        if (checkHasSD()) {
            startActivityForResult(
                StorageSelectActivity.newIntent(this.context!!),
                REQUEST_SELECT_STORAGE
            )
        } else {
            showDialogPickerFolder()
        }
    }

    // True when MemoryUtils reports at least one external storage directory.
    private fun checkHasSD(): Boolean {
        val util = MemoryUtils(context)
        val storages = util.getExternalStorageDirectories()
        return storages.isNotEmpty()
    }

    // Replays the entry animation after the base class handling whenever this hook fires.
    override fun visibilityFocus() {
        super.visibilityFocus()
        showAnimation()
    }

    // Hides every direct child of rootLayout and starts each one's slide-in after index × 100 ms,
    // e.g. the fourth child waits 300 ms. A child becomes visible only when its own animation
    // starts, which gives a top-to-bottom cascade.
    private fun showAnimation() {
        rootLayout.children.forEachIndexed { index: Int, view: View ->
            view.visibility = View.INVISIBLE
            val anim: Animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_from_right)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    view.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
            Handler().postDelayed({
                view.startAnimation(anim)
            }, index * 100L)
        }
    }
}
