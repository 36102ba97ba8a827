/*
 * Holds the single Application object and runs the app's start-up setup once per launch. The
 * constructor stores the object in the companion, so getInstance and applicationContext work once
 * the process has created App. onCreate then initialises Joda-Time, Firebase, Crashlytics and
 * AppMetrica, calls Utils.clearApplicationData, applies the saved day/night theme and finally
 * builds the AppContainer. The theme choice itself is kept in a private preferences file named
 * after the package.
 */
package com.dorbezo.videodownloader

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.dorbezo.videodownloader.daynight.NightMode
import com.dorbezo.videodownloader.di.AppContainer
import com.dorbezo.videodownloader.util.Utils
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import net.danlew.android.joda.JodaTimeAndroid

class App : MultiDexApplication() {

    /**
     * Assigned last in onCreate, so reading it before onCreate finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContainer: AppContainer

    /**
     * Runs during construction, before attachBaseContext and onCreate, so the companion accessors
     * already work for every step onCreate calls.
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        JodaTimeAndroid.init(this)
        // Firebase must be initialised before setupFirebaseCrashlytics asks for
        // FirebaseCrashlytics.getInstance().
        FirebaseApp.initializeApp(this)
        setupFirebaseCrashlytics()
        setupYandexAppMetrica()
        setupCookieNew()
        setupDayNightTheme()
        initDI()
    }

    private fun initDI() {
        appContainer = AppContainer(this)
    }

    private fun setupDayNightTheme() {
        when (nightMode) {
            NightMode.DAY -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            NightMode.NIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            // FOLLOW_SYSTEM is used only on API 29 (Q) and above; on older devices AUTO acts
            // exactly like NIGHT.
            NightMode.AUTO -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    private fun setupFirebaseCrashlytics() {
        FirebaseCrashlytics.getInstance().apply {
            setCrashlyticsCollectionEnabled(true)
        }
    }

    private fun setupYandexAppMetrica() {
        val config = YandexMetricaConfig.newConfigBuilder(BuildConfig.YANDEX_API_KEY)
            .build()
        YandexMetrica.activate(Companion.applicationContext(), config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    private fun setupCookieNew() {
        Utils.clearApplicationData(this)
    }

    /**
     * Read from preferences on each access. For example, with nothing stored it gives NIGHT, and a
     * stored "DAY" gives DAY; a stored string that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    var nightMode: NightMode
        get() =
            applicationContext.getSharedPreferences(
                applicationContext.packageName, Context.MODE_PRIVATE
            ).run {
                getString(NIGHT_MODE, null)?.let {
                    NightMode.valueOf(it)
                } ?: NightMode.NIGHT
            }
        set(value) {
            // Stores the enum name, which valueOf in the getter maps back to the same constant.
            // edit applies asynchronously, and the theme is not re-applied here.
            applicationContext.getSharedPreferences(
                applicationContext.packageName, Context.MODE_PRIVATE
            ).edit {
                putString(NIGHT_MODE, value.toString())
            }
        }

    companion object {
        private const val NIGHT_MODE = "DAY_NIGHT_MODE"

        private var instance: App? = null

        /**
         * Throws NullPointerException if called before App has been constructed.
         */
        fun getInstance(): App {
            return instance!!
        }

        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }
}
