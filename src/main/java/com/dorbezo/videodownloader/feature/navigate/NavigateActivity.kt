/*
 * Runs the app's main screen: a web container that always holds the browser fragment, and a base
 * container that swaps in history, tabs, downloads or settings whenever NavigateViewModel's
 * navigate state changes. Bottom widget clicks only set that state, and the state observer
 * performs the fragment transactions, so the model is the single route for screen changes. The
 * activity also owns the Fetch download manager: VideoProgress rows from DownloadScreenViewModel
 * become Fetch requests, and Fetch listener events are pushed into the download screen's adapter
 * while that fragment is shown. Install referrer data, deep links and shared text each produce a
 * link that reaches the model after a short delay, with encrypted ones first passing through
 * AESHelper. Fetch and the layout observer must be created in onCreate before onResume attaches
 * listeners to them.
 */
package com.dorbezo.videodownloader.feature.navigate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.dorbezo.videodownloader.AESHelper
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.BuildConfig
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.Social
import com.dorbezo.videodownloader.db.entity.VideoProgress
import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.extensions.hideKeyboard
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.extensions.toastShort
import com.dorbezo.videodownloader.feature.BaseActivity
import com.dorbezo.videodownloader.feature.CustomDownloader
import com.dorbezo.videodownloader.feature.NavigateBaseFragment
import com.dorbezo.videodownloader.feature.browser.callback.BackPressedListener
import com.dorbezo.videodownloader.feature.browser.web.WebContainerFragment
import com.dorbezo.videodownloader.feature.dialogfound.FoundUrlDialog
import com.dorbezo.videodownloader.feature.downloadscreen.DownloadScreenFragment
import com.dorbezo.videodownloader.feature.downloadscreen.DownloadScreenViewModel
import com.dorbezo.videodownloader.feature.downloadscreen.adapter.DownloadItemContainer
import com.dorbezo.videodownloader.feature.downloadscreen.adapter.DownloadScreenAdapter
import com.dorbezo.videodownloader.feature.downloadscreen.adapter.NativeAdContainer
import com.dorbezo.videodownloader.feature.downloadscreen.tool.DownloadFileGenerator
import com.dorbezo.videodownloader.feature.history.HistoryFragment
import com.dorbezo.videodownloader.feature.navigate.behavior.BaseContainerBehavior
import com.dorbezo.videodownloader.feature.navigate.widget.BottomWidget
import com.dorbezo.videodownloader.feature.navigate.widget.NavigateWidget
import com.dorbezo.videodownloader.feature.page.PageFragment
import com.dorbezo.videodownloader.feature.settings.SettingsFragment
import com.dorbezo.videodownloader.util.DimensionUtil
import com.dorbezo.videodownloader.util.SharedPreferencesUtil
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Error
import kotlinx.android.synthetic.main.activity_navigate.*
import okhttp3.OkHttpClient

import java.io.FileNotFoundException
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * Most work is wired in onCreate. Fields marked lateinit are set there before any lifecycle method
 * or observer reads them, and onPause undoes what onResume registers.
 */
class NavigateActivity : BaseActivity() {

    /**
     * Holds the Fetch constants shared by the listener and by enqueueDownloads, plus the native ad
     * count.
     */
    companion object {
        /**
         * Builds a plain explicit intent for this activity, with no extras or flags.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, NavigateActivity::class.java)
        }

        //FETCH vars
        private const val FETCH_NAMESPACE = "DownloadsFragment"
        /**
         * Every request built in enqueueDownloads is tagged with this group id; it is public so
         * that other code can refer to the same group.
         */
        val GROUP_ID: Int = -1246295935
        /**
         * Sent to the adapter for every event that carries no timing data, meaning the remaining
         * time is not known.
         */
        private const val UNKNOWN_REMAINING_TIME = -1L
        /**
         * Sent as the speed for every event other than onProgress, which passes the real value
         * from Fetch.
         */
        private const val UNKNOWN_DOWNLOADED_BYTES_PER_SECOND = 0L

        //Ads
        private const val NUMBER_OF_ADS = 5
    }

    /**
     * Set in onCreate; not read anywhere else in this class.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Assigned in loadNativeAds; getAdLoaderValue checks isInitialized so callers get null instead
     * of an exception before then.
     */
    private lateinit var adLoader: AdLoader
    /**
     * Source of pending VideoProgress rows; enqueueDownloads also deletes those rows after turning
     * them into requests.
     */
    private lateinit var downloadViewModel: DownloadScreenViewModel
    private lateinit var model: NavigateViewModel

    /**
     * Used for every lookup and transaction in this class except setupBottomNavigation, which
     * reads supportFragmentManager directly.
     */
    private val fragmentManager = supportFragmentManager

    /**
     * Assigned at the end of setupDownloadFetch. onResume, onPause, onDestroy and enqueueDownloads
     * use it without a check, so setupDownloadFetch has to run first in onCreate.
     */
    private lateinit var fetch: Fetch

    /**
     * Public and nullable: the banner listener sets it back to null when loading fails or the ad
     * is opened, so a caller that reads it afterwards gets null.
     */
    var adView: AdView? = null

    /**
     * Created in initRootViewObserver. onResume attaches it to the content view's tree observer
     * and onPause detaches it, so the model only gets heights while the activity is resumed.
     */
    private lateinit var rootLayoutTreeObserver: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Built only on first launch, so it stays uninitialized on every later launch.
     */
    private lateinit var referrerClient: InstallReferrerClient
    /**
     * Stays null until onCreateOptionsMenu runs; until then the menu resource observer does
     * nothing.
     */
    private var menu: Menu? = null

    /**
     * Runs on every layout of bottomWidget and reports the space taken by the bottom widget and
     * toolbar, minus 25 dp. For example, with a 168 px widget, a 168 px toolbar and a conversion
     * result of 75 px, the model receives 168 + 168 - 75 = 261.
     */
    private val observerChangeHeight = ViewTreeObserver.OnGlobalLayoutListener {
        val height = bottomWidget.height + toolbar.height -
                DimensionUtil.convertDpToPixel(25F, this).toInt()
        model.setHeightBottomWidget(height)
    }

    /**
     * Registered for the local "ACTION_UPDATE_DATA" action only between onResume and onPause. On
     * each broadcast it re-reads the stored raw referrer string, handles any encrypted link in it,
     * then logs both stored referrer values.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SharedPreferencesUtil.getReferrerDataRaw(App.applicationContext())?.let {
                handleRawReferStringData(it)
            } ?: run {
                Log.d("ReferInfo", "referrerDataRaw on Receive == null")
            }

            updateData()
        }
    }

    /**
     * Only grows: the native ad callback appends one container per loaded ad, keyed by a random
     * UUID string, and nothing in this class removes entries.
     */
    val mNativeAds = ArrayList<NativeAdContainer>()

    /**
     * The steps run in a fixed order. Fetch and the ads are started before the layout is inflated;
     * the view models must exist before the observers that read them; the browser fragment is
     * placed after the observers are set; and the links from deep links and shared text are
     * handled last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Runs first so that fetch is assigned before any download LiveData emission calls
        // enqueueDownloads and before onResume adds the listener.
        setupDownloadFetch()
        loadNativeAds()
        generateAdBanner()

        Log.d("NightModeInfo", "onCreate")

        setContentView(R.layout.activity_navigate)

        // Only creates the listener; onResume attaches it, so this has to run before the first
        // onResume.
        initRootViewObserver()
        initAds()
        // Both models are scoped to this activity, so they survive configuration changes. They
        // must exist before the setup calls below, which observe them.
        initViewModel()

        // Must follow setContentView, because it reads the synthetic views bottomWidget,
        // appBarLayout and baseContainer.
        setupNavigateLiveDataObserver()

        setupDownloadLiveDataObserver()

        setupBottomNavigation()

        setupToolbar()

        // Places the web fragment after the observers, so state changes triggered later already
        // find it in containerWeb.
        setupFragments()

        // The referrer lookup runs only while the first-launch flag is set. The flag is cleared
        // only on the OK path, after handlerRefer has run, so any other response code leads to
        // another attempt on the next launch.
        if (SharedPreferencesUtil.isFirstLaunch(this)) {
            referrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                Log.d("ReferInfo", "InstallReferrerClient.InstallReferrerResponse.OK")
                                // Reading installReferrer can throw RemoteException. In that case
                                // the first-launch flag is left set and the exception goes to
                                // Crashlytics.
                                val response: ReferrerDetails = referrerClient.installReferrer
                                handlerRefer(response)
                                // Marks the first launch as done only after the referrer has been
                                // read and handled.
                                SharedPreferencesUtil.setFirstLaunch(this@NavigateActivity)
                            } catch (e: RemoteException) {
                                e.printStackTrace()
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            Log.d(
                                "ReferInfo",
                                "InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED"
                            )

                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            Log.d(
                                "ReferInfo",
                                "InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE"
                            )
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                            Log.d(
                                "ReferInfo",
                                "InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED"
                            )
                        }
                        InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                            Log.d(
                                "ReferInfo",
                                "InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR"
                            )
                        }
                    }
                    // Ended whatever the answer, so the referrer service is not left bound.
                    referrerClient.endConnection()
                }

                // A disconnection is ignored; the code makes no attempt to reconnect.
                override fun onInstallReferrerServiceDisconnected() {}
            })
        }
        //Проверяем Intent на предмет действий после диплинка.
        checkIntentDeepLink(intent?.data)

        // Only logs the stored old and new referrer strings; it changes no state.
        updateData()

        // Schedules the check for shared text. It runs a second after onCreate, once the observers
        // and the web fragment are in place.
        tryLoadShareLink()
    }

    /**
     * Each non-empty list of pending VideoProgress rows is sent to Fetch. enqueueDownloads deletes
     * those rows, and an empty list is ignored, so a list emptied by that delete does not lead to
     * an empty enqueue.
     */
    private fun setupDownloadLiveDataObserver() {
        //Подключаем наблюдатель при добавлении списка скачивания
        downloadViewModel.getAllVideoProgress().observe(this) { list ->
            if(list.isNotEmpty())
            enqueueDownloads(list)
        }
    }

    /**
     * Both models come from the activity's ViewModel store, so any fragment that asks for the same
     * class with this activity as owner gets the same instance.
     */
    private fun initViewModel() {
        model = ViewModelProviders.of(this).get(NavigateViewModel::class.java)
        downloadViewModel = ViewModelProviders.of(this).get(DownloadScreenViewModel::class.java)
    }

    /**
     * Replaces the stored intent so that later reads of intent see the new one, then handles its
     * data as a deep link in the same way onCreate does.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        setIntent(intent)

        val data: Uri? = intent?.data
        Log.d("ReferInfo", "(onNewIntent): $data")
        checkIntentDeepLink(data)

        // Only logs the "component" extra; any exception while reading it is printed and does not
        // interrupt the method.
        try {
            Log.d("ReferInfo", "intent component: ${intent?.getStringExtra("component")}")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * With true, the base container is shown and the FAB and web container are hidden. With false,
     * the base container is hidden and its current fragment is hidden but stays added, so
     * replaceFragmentInBaseContainer calls show() on the fragment it puts in.
     */
    private fun showBaseContainer(show: Boolean) {
        if (show) {
            floatingActionButton.visibility = View.GONE
            containerWeb.visibility = View.GONE
            baseContainer.visibility = View.VISIBLE
        } else {
            baseContainer.visibility = View.GONE
            fragmentManager.findFragmentById(R.id.baseContainer)?.let { fragment ->
                fragmentManager.beginTransaction().run {
                    hide(fragment)
                    commit()
                }
            }
        }
    }


    /**
     * Returns null until setupDownloadFetch has assigned fetch, instead of throwing the lateinit
     * exception.
     */
    fun returnFetch(): Fetch? {
        return if (::fetch.isInitialized) fetch else null
    }

    /**
     * Configures Fetch with at most 7 downloads at once, its own namespace, CustomDownloader
     * wrapping a new OkHttpClient, and a notification manager that resolves back to this fetch
     * field.
     */
    private fun setupDownloadFetch() {
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)

        //Нужная конфигурация для загрузчика
        val fetchConfiguration = FetchConfiguration.Builder(this)
            .setDownloadConcurrentLimit(7)
            .setNamespace(FETCH_NAMESPACE)
            .setHttpDownloader(CustomDownloader(OkHttpClient()))
            .setNotificationManager(object:CustomNotificationManager(this){
                // On Android O and later, creates the default download channel with low
                // importance, and only when no channel with that id exists yet, so repeated calls
                // leave an existing channel unchanged.
                override fun createNotificationChannels(
                    context: Context,
                    notificationManager: NotificationManager
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channelId = context.getString(R.string.fetch_notification_default_channel_id)
                        if (notificationManager.getNotificationChannel(channelId) == null) {
                            val channelName = context.getString(R.string.fetch_notification_default_channel_name)
                            notificationManager.createNotificationChannel(
                                NotificationChannel(channelId, channelName,
                                    NotificationManager.IMPORTANCE_LOW
                                )
                            )
                        }
                    }
                }

                // This is called by the notification manager after construction, so it reads the
                // fetch field assigned at the end of setupDownloadFetch. It must not be reached
                // before that assignment, or the lateinit field throws.
                override fun getFetchInstanceForNamespace(namespace: String): Fetch {
                    return fetch
                }
            })
            .build()
        // Assigning the field here meets the precondition stated in getFetchInstanceForNamespace
        // above.
        fetch = Fetch.Impl.getInstance(fetchConfiguration)
    }

    /**
     * On each global layout, the listener sends rootLayout's current height to the model as the
     * web view height.
     */
    private fun initRootViewObserver() {
        rootLayoutTreeObserver = ViewTreeObserver.OnGlobalLayoutListener {
            model.setWebViewHeight(rootLayout.height)
        }
    }

    /**
     * Keeps the menu without inflating anything; the menu resource observer clears and inflates it
     * whenever the model posts a resource id.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The built-in title is set to empty because the title is shown in toolbarTitle from the
     * model's LiveData. The up arrow starts hidden, and the back arrow observer later turns it on
     * or off.
     */
    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        title = ""
        model.getTitleToolbarLiveData().observe(this) { title ->
            toolbarTitle.text = title
        }
        supportActionBar?.also { actionBar ->
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_redesing)
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
        }
    }

    /**
     * Starts the Mobile Ads SDK with an empty completion callback; banner and native loads are
     * started independently of it.
     */
    private fun initAds() {
        MobileAds.initialize(this) {}
    }


    /**
     * Binds every model LiveData to the views and fragments. One-shot requests such as expand,
     * open URL, open tab and delete tab are reset to null after handling, so each request runs
     * once and the null emission that follows is skipped.
     */
    private fun setupNavigateLiveDataObserver() {
        //Подключаем наблюдаетель высоты bottomWidget
        bottomWidget.viewTreeObserver.addOnGlobalLayoutListener(observerChangeHeight)

        //Подключаем слушатель изменения appBarLayout через модель
        model.getExpandedActionBarLiveData().observe(this) { expand ->
            if (expand != null) {
                // Expands or collapses the app bar. After 100 ms, bottomWidget is asked to attach
                // the observer that shows the bottom bar; the safe call covers a view that is gone
                // by then.
                appBarLayout.setExpanded(expand)
                Handler().postDelayed({
                    bottomWidget?.setObserverWhichWillShowBottomBar()
                }, 100)
                // Clears the request after one use, so the next expand request is seen again.
                model.setExpandedActionBarLiveData(null)
            }
        }

        //изменяем экран при нажатии на bottomNavigation
        model.getNavigateStateLiveData().observe(this) { state ->
            Log.d("NightModeInfo", "getNavigateStateLiveData: $state")
            // The widget's status is updated before the fragment swap, so its selection matches
            // the requested state even when the same fragment is reused.
            bottomWidget.setNavigateStatus(state)
            when (state) {
                // Hides the base container and removes its fragment, which uncovers the web
                // container.
                NavigateViewModel.NavigateState.WEB -> {
                    showBrowser()
                }
                NavigateViewModel.NavigateState.NEW_TAB_OR_HISTORY -> {
                    // Reuses a fragment already registered under its class simple name and creates
                    // one only when none exists. The same name is passed as the tag, so the next
                    // lookup finds it.
                    val fragment =
                        fragmentManager.findFragmentByTag(HistoryFragment::class.java.simpleName) ?: let {
                            HistoryFragment.newInstance()
                        }
                    replaceFragmentInBaseContainer(
                        fragment,
                        HistoryFragment::class.java.simpleName
                    )
                    // Tells the fragment it has become visible. TABS and DOWNLOAD do the same
                    // after the replace.
                    if (fragment is NavigateBaseFragment) {
                        fragment.visibilityFocus()
                    }
                    //Устанавливает пустой текст в edittext для того, что
                    //бы при переходе на вириабт просмотра истории происходело очищение editText вьюшки.
                    bottomWidget.setTextSearchEditView("")
                }
                NavigateViewModel.NavigateState.TABS -> {
                    val fragment =
                        fragmentManager.findFragmentByTag(PageFragment::class.java.simpleName) ?: let {
                            PageFragment.newInstance()
                        }
                    replaceFragmentInBaseContainer(
                        fragment,
                        PageFragment::class.java.simpleName
                    )
                    if (fragment is NavigateBaseFragment) {
                        fragment.visibilityFocus()
                    }
                }
                NavigateViewModel.NavigateState.DOWNLOAD -> {
                    val fragment =
                        fragmentManager.findFragmentByTag(DownloadScreenFragment::class.java.simpleName) ?: let {
                            DownloadScreenFragment.newInstance()
                        }
                    replaceFragmentInBaseContainer(
                        fragment,
                        DownloadScreenFragment::class.java.simpleName
                    )
                    if (fragment is NavigateBaseFragment) {
                        fragment.visibilityFocus()
                    }
                }
                // Unlike the other states, visibilityFocus is called only on an existing settings
                // fragment, and before the replace; a newly created one does not receive it.
                NavigateViewModel.NavigateState.OPTIONS -> {
                    val fragment =
                        fragmentManager.findFragmentByTag(SettingsFragment::class.java.simpleName)?.also { fragment ->
                            if (fragment is NavigateBaseFragment) {
                                fragment.visibilityFocus()
                            }
                        } ?: let {
                            SettingsFragment.newInstance()
                        }
                    replaceFragmentInBaseContainer(
                        fragment,
                        SettingsFragment::class.java.simpleName
                    )
                }
            }
        }

        // Mirrors the model's address text into the widget's search field.
        model.getAddressTextLiveData().observe(this){ text ->
            bottomWidget.setTextSearchEditView(text)
        }

        // Pushes the current social list into the bottom widget.
        model.getAllSocial().observe(this){ listSocial ->
            bottomWidget.setSocial(listSocial)
        }

        // A non-null URL is loaded in the current web tab and switches to WEB. The hard cast
        // requires containerWeb to hold the WebContainerFragment that initBrowser places there.
        model.getOpenInCurrentTab().observe(this){ url ->
            if (url != null) {
                val fragment = fragmentManager.findFragmentById(R.id.containerWeb)
                        as WebContainerFragment
                fragment.loadUrl(url)
                model.setNavigateState(NavigateViewModel.NavigateState.WEB)
                model.openInCurrentTab(null)
            }
        }

        // Removes the base container's fragment before opening the tab, so the web content is not
        // left covered, then clears the request.
        model.getOpenWebTabLiveData().observe(this){ webTab ->
            if(webTab != null) {
                val fragment = fragmentManager.findFragmentById(R.id.containerWeb)
                        as WebContainerFragment
                removeFragmentFromBaseContainer()
                log("Size fragment: ${fragmentManager.fragments.size}", "OUT_TAGS")
                fragment.openWebTab(webTab)
                model.tryOpenWebTab(null)
            }
        }

        // Passes the tab to the web fragment for deletion, then clears the request so it runs
        // once.
        model.getDeleteWebTabLiveData().observe(this){ webTab ->
            if(webTab != null) {
                val fragment = fragmentManager.findFragmentById(R.id.containerWeb)
                        as WebContainerFragment
                fragment.deleteTab(webTab)
                model.tryDeleteItem(null)
            }
        }


        //Урлы, которые нужно отобразить в Dialog.
        model.getAllUrlInfo().observe(this){ list ->
            if(list.isNotEmpty()) {
                // While found URL info exists, the FAB is activated and opens the found-URL
                // dialog; an empty list deactivates it and removes the click listener.
                floatingActionButton.activate()
                floatingActionButton.setOnClickListener {
                    showBucketWithVideo()
                }
            }
            else {
                floatingActionButton.deactivate()
                floatingActionButton.setOnClickListener (null)
            }
        }

        //Устанавливаем поведение для baseContainer
        (baseContainer.layoutParams as CoordinatorLayout.LayoutParams).behavior =
            BaseContainerBehavior(fragmentManager){ state ->

            }
        // Requests a new layout pass, which fires global layout listeners such as
        // observerChangeHeight, so the model receives the widget height.
        bottomWidget.requestLayout()

        model.getBottomMarginBaseContainer().observe(this, {

        })
        // The model controls the bottom widget's vertical offset; bottom navigation clicks reset
        // it to 0 by calling the widget directly.
        model.getTranslationYBottomWidget().observe(this,{ translationY ->
            bottomWidget.translationY = translationY
        })


        // Only null hides the up arrow. Any non-null value, false included, shows it.
        model.getBackArrowLiveData().observe(this, { show ->
            if(show == null){
                supportActionBar?.also { actionBar ->
                    actionBar.setDisplayHomeAsUpEnabled(false)
                    actionBar.setDisplayShowHomeEnabled(false)
                }
            } else {
                supportActionBar?.also { actionBar ->
                    actionBar.setDisplayHomeAsUpEnabled(true)
                    actionBar.setDisplayShowHomeEnabled(true)
                }
            }

        })

        // Shows the model's open-tab count on the widget.
        model.getWebTabCount().observe(this){ countTabs ->
            bottomWidget.setCountTabs(countTabs)
        }

        // Shows or hides the whole action bar from a non-null Boolean.
        model.getActionBarVisibility().observe(this){ show ->
            if(show){
                supportActionBar?.show()
            } else {
                supportActionBar?.hide()
            }
        }

        // The options menu is rebuilt on every emission. A resource id of 0 leaves it empty, any
        // other id is inflated, and the dev flavor also reveals the test item. Emissions that
        // arrive while menu is still null are ignored.
        model.getMenuActionBarResource().observe(this){ idMenu ->

            menu?.let { nonNullMenu ->
                Log.d("MenuActionInfo", "resId: $idMenu")
                nonNullMenu.clear()

                if (idMenu != 0) {
                    menuInflater.inflate(idMenu, nonNullMenu)

                    if (BuildConfig.FLAVOR.equals("dev", true)) {
                        nonNullMenu.findItem(R.id.actionGoToTest)?.isVisible = true
                    }
                }
            }
        }
    }

    /**
     * Removes the fragment currently in the base container, if one exists, in a separate
     * transaction.
     */
    private fun removeFragmentFromBaseContainer(){
        fragmentManager.findFragmentById(R.id.baseContainer)?.let { fragment ->
            fragmentManager.beginTransaction().run {
                remove(fragment)
                commit()
            }
        }
    }

    /**
     * The up arrow runs the same model handler that the back button uses in the TABS state.
     */
    override fun onSupportNavigateUp(): Boolean {
        model.onClickBackArrowOrBackPressed()
        return true
    }

    /**
     * Shows the dialog listing the URLs found in the current page.
     */
    private fun showBucketWithVideo() {
       FoundUrlDialog.newInstance().show(fragmentManager, "FoundUrlDialog")
    }

    /**
     * Only logs the stored raw old-API referrer and the new-API referrer string.
     */
    fun updateData() {
        val oldApiReferre = SharedPreferencesUtil.getReferrerDataRaw(this)
        val newApiReferre = SharedPreferencesUtil.getNewApiReferer(this)
        Log.d("ReferInfo","Old api refer raw data: $oldApiReferre")
        Log.d("ReferInfo", "New api refer raw data: $newApiReferre")
    }

    /**
     * Handles the referrer URL for any encrypted link and then stores it, so updateData can report
     * it later. The two timestamps are only logged.
     */
    private fun handlerRefer(
        response: ReferrerDetails
    ) {

        val referrerUrl: String = response.installReferrer
        val referrerClickTime: Long = response.referrerClickTimestampSeconds
        val appInstallTime: Long = response.installBeginTimestampSeconds

        handleReferNewApi(referrerUrl)
        SharedPreferencesUtil.setNewApiReferer(this, referrerUrl)

        Log.d("ReferInfo", "installReferrer: $referrerUrl")
        Log.d("ReferInfo", "referrerClickTimestampSeconds: $referrerClickTime")
        Log.d("ReferInfo", "installBeginTimestampSeconds: $appInstallTime")
    }

    /**
     * Splits the referrer string on "&utm_" and handles every piece that begins with "content=".
     * For example, "utm_source=x&utm_content=ABC" becomes ["utm_source=x", "content=ABC"], and
     * "ABC" is decrypted. A first piece still carries its "utm_" prefix, so it never matches. A
     * failed decrypt is reported to Crashlytics and logged, and no link is loaded.
     */
    private fun handleReferNewApi(rawData: String) {
        val listParams = rawData.split("&utm_")
        val prefix = "content="
        val lengthPrefix = prefix.length
        for (param in listParams) {
            if (param.startsWith(prefix)) {
                val encryptData = param.substring(lengthPrefix)

                AESHelper.decrypt(encryptData)?.let { link ->
                    Log.d("ReferInfo", "loadRefererLink from new api referer: $link")
                    loadRefererLink(link)
                } ?: kotlin.run {
                    val message = "Fail handle refer data from new api. Raw string refer: $rawData"
                    try {
                        FirebaseCrashlytics.getInstance().recordException(Throwable(message))
                    } catch (e: Throwable) {
                        Log.e("ReferInfo", message, e)
                        e.printStackTrace()
                    }
                    Log.e("ReferInfo", message)
                }
            }
        }
    }

    /**
     * Parses the raw string stored by the old referrer API with the same rules as
     * handleReferNewApi. A successful decrypt loads the link, and a failure is reported to
     * Crashlytics and logged.
     */
    private fun handleRawReferStringData(rawData: String) {
        val listParams = rawData.split("&utm_")
        val prefix = "content="
        val lengthPrefix = prefix.length
        for (param in listParams) {
            if (param.startsWith(prefix)) {
                val encryptData = param.substring(lengthPrefix)

                encryptData?.let { data ->
                    val url = AESHelper.decrypt(data)

                    if (url != null) {
                        Log.d("ReferInfo", "loadRefererLink from old api referer: $url")
                        loadRefererLink(url)
                    } else {
                        val message = "Failed rawData in handleRawReferStringData: $rawData"
                        try {
                            FirebaseCrashlytics.getInstance().recordException(Throwable(
                                message
                            ))
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                        Log.e("ReferInfo", message)
                    }
                }

            }
        }
    }

    /**
     * Only creates the browser fragment; the base container fragments are created on demand by the
     * navigate state observer.
     */
    private fun setupFragments() {
        initBrowser()
    }

    /**
     * On each widget click, the bottom widget is reset to no offset, and the fragments in both
     * containers get actionUp. The widget state is then mapped to a navigate state; the observer,
     * not this listener, swaps the screens.
     */
    private fun setupBottomNavigation() {
        bottomWidget.setOnNavigationItemSelectedListener(object : NavigateWidget.NavigateListener {
            override fun onClickItem(state: NavigateWidget.State) {
                bottomWidget.setTranslationY(0F)

                //Если в baseFragment проиходит действие с onTop фрагментом
                supportFragmentManager.findFragmentById(R.id.baseContainer)?.let { fragment ->
                    if(fragment is NavigateBaseFragment){
                        fragment.actionUp()
                    }
                }

                supportFragmentManager.findFragmentById(R.id.containerWeb)?.let { fragment ->
                   if (fragment is NavigateBaseFragment) {
                       fragment.actionUp()
                   }
               }

                when (state) {
                    NavigateWidget.State.WEB -> {
                        model.setNavigateState(NavigateViewModel.NavigateState.WEB)
                    }
                    NavigateWidget.State.CREATE_TAB_OR_HISTORY -> {
                        model.setNavigateState(NavigateViewModel.NavigateState.NEW_TAB_OR_HISTORY)
                    }
                    NavigateWidget.State.PAGES -> {
                        model.setNavigateState(NavigateViewModel.NavigateState.TABS)
                    }
                    NavigateWidget.State.FOLDER -> {
                        model.setNavigateState(NavigateViewModel.NavigateState.DOWNLOAD)
                    }
                    NavigateWidget.State.OPTIONS -> {
                        model.setNavigateState(NavigateViewModel.NavigateState.OPTIONS)
                    }
                }
            }
        })

        // Forwards widget events to the keyboard helper and the model; this class handles none of
        // them itself.
        bottomWidget.setListener(object :BottomWidget.Callback{
            override fun hideKeyboard() {
                this@NavigateActivity.hideKeyboard()
            }

            override fun onOpenSocial(social: Social) {
                model.loadInNewTab(social.url)
            }

            override fun loadSearInWebView(searchText: String) {
                model.loadUrlOrSearchText(searchText)
            }

            override fun onTextChanged(text: String) {
                model.setSearchText(text)
            }

        })

    }

    /**
     * Leaves the FAB and web container visible and the base container hidden, with its fragment
     * removed rather than just hidden.
     */
    private fun showBrowser(){
        floatingActionButton.visibility = View.GONE
        containerWeb.visibility = View.GONE

        showBaseContainer(false)
        floatingActionButton.visibility = View.VISIBLE
        containerWeb.visibility = View.VISIBLE
        removeFragmentFromBaseContainer()
    }

    /**
     * Clears the stored URL info and results from a previous session, then places a
     * WebContainerFragment in containerWeb. Its initial WebTab is built from fixed literal strings
     * and false.
     */
    private fun initBrowser(){
        model.deleteAllUrlInfo()
        model.deleteAllUrlResult()

        //Создаем фрагмент-пустышку с ложным webTab
        val webFragment = WebContainerFragment.newInstance(WebTab("fdsf", "fewfew", "fewfwe", "ewfewf", false))
        replaceFragment(R.id.containerWeb,
            webFragment,
            webFragment.javaClass.simpleName)
    }

    /**
     * Replaces whatever the layout holds and commits; the commit runs asynchronously, so the
     * fragment is not attached when this returns.
     */
    private fun replaceFragment(layoutId: Int, newFragment: Fragment, tag: String){
        fragmentManager.beginTransaction().run {
            replace(layoutId, newFragment, tag)
            commit()
        }
    }

    /**
     * show() undoes the hide that showBaseContainer(false) may have applied to a reused fragment.
     * The container itself is made visible right away, even though the commit finishes later.
     */
    private fun replaceFragmentInBaseContainer(newFragment: Fragment, tag: String) {
        fragmentManager.beginTransaction().run {
            replace(R.id.baseContainer, newFragment, tag)
            show(newFragment)
            commit()
            showBaseContainer(true)
        }
    }

    /**
     * In TABS, back is handled by the model. In any other state except WEB, it switches to WEB. In
     * WEB, the web fragment is asked first, and the activity's default back runs only when that
     * fragment returns true; a false result or a missing listener consumes the press.
     */
    override fun onBackPressed() {
        val state = model.getNavigationState()
        log("State: $state")
        when(state){
            NavigateViewModel.NavigateState.TABS -> {
                model.onClickBackArrowOrBackPressed()
            }
            else -> {
                if(state != NavigateViewModel.NavigateState.WEB){
                    model.setNavigateState(NavigateViewModel.NavigateState.WEB)
                }
                else {
                    //Передаем onBackPressed в web фрагмент, если он его обработал,
                    //тогда вызываем super.onBackPressed()
                    val listener = fragmentManager.findFragmentById(R.id.containerWeb) as? BackPressedListener
                    if(listener?.onBackPressed() == true){
                        super.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * A null URI or one without an authority is ignored. Otherwise the "link" query parameter, if
     * present, is decrypted and loaded; a failed decrypt is reported to Crashlytics and logged.
     */
    private fun checkIntentDeepLink(data: Uri?) {
        data?.let { uri ->
            val server = uri.authority
            val path = uri.path
            val protocol = uri.scheme
            val args = uri.queryParameterNames

            Log.d("ReferInfo", "server: $server")
            Log.d("ReferInfo", "path: $path")
            Log.d("ReferInfo", "protocol: $protocol")
            Log.d("ReferInfo", "args: $args")

            if (!server.isNullOrEmpty()) {
                val link = uri.getQueryParameter("link")
                Log.e("ReferInfo", "rawLink: $link")
                link?.let { encryptedLink ->
                    AESHelper.decrypt(encryptedLink)?.let { decryptLink ->
                        Log.d("ReferInfo", "loadRefererLink from deep link: $decryptLink")
                        loadRefererLink(decryptLink)
                    } ?: kotlin.run {
                        val message = "Failed link: $uri"
                        try {
                            FirebaseCrashlytics.getInstance().recordException(Throwable(message))
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            Log.e("ReferInfo", message, e)
                        }

                        Log.e("ReferInfo", message)
                    }
                }
                Log.d("ReferInfo", "link: $link")
            }
        }
    }

    /**
     * Hands the decrypted link to the model 500 ms later, through a Handler on the calling
     * thread's looper.
     */
    private fun loadRefererLink(decryptLink: String){
        Handler().postDelayed({
            Log.d("ReferInfo", "loadRefererLink: $decryptLink")
            model.setRefererDecodeDecryptLink(decryptLink)
        },500)
    }

    /**
     * Registers the broadcast receiver, the Fetch listener and the root layout listener; onPause
     * removes all three, so none of them runs while the activity is paused.
     */
    override fun onResume() {
        Log.d("NightModeInfo", "onResume")

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadcastReceiver, IntentFilter("ACTION_UPDATE_DATA"))

        super.onResume()

        //Подлкючаем fetchListener
        fetch.addListener(fetchListener)

        window.decorView.findViewById<View>(Window.ID_ANDROID_CONTENT).viewTreeObserver
            .addOnGlobalLayoutListener(rootLayoutTreeObserver)
    }

    /**
     * Reverses onResume. Download events that arrive while paused do not update the adapter.
     */
    override fun onPause() {
        Log.d("NightModeInfo", "onPause")

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onPause()
        fetch.removeListener(fetchListener)

        window.decorView.findViewById<View>(Window.ID_ANDROID_CONTENT).viewTreeObserver
            .removeOnGlobalLayoutListener(rootLayoutTreeObserver)
    }


    /**
     * One second after onCreate, a text/plain ACTION_SEND intent with text has that text opened in
     * a new tab. The intent is read when the delay ends, not when it is scheduled.
     */
    private fun tryLoadShareLink(){
        Handler().postDelayed({
            if (intent?.action == Intent.ACTION_SEND) {
                if ("text/plain" == intent?.type) {
                    intent?.getStringExtra(Intent.EXTRA_TEXT)?.let { link ->
                            model.loadInNewTab(link)
                    }
                }
            }
        },1000)
    }

    override fun onStart() {
        super.onStart()
        Log.d("NightModeInfo", "onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.d("NightModeInfo", "onStop")
    }

    /**
     * Closes Fetch when the activity is destroyed, so downloads managed through this instance stop
     * with it.
     */
    override fun onDestroy() {
        super.onDestroy()
        //Отключаем Fetch
        fetch.close()
    }

    override fun onRestart() {
        super.onRestart()
        Log.d("NightModeInfo", "onRestart")
    }




    /***********************************************
    ***************** DOWNLOAD FETCH****************
    ************************************************ */


    private val fetchListener = object: AbstractFetchListener(){
        // Adds the new download to the adapter, shows a start toast and refreshes the count. Every
        // handler here reaches the UI only while the download fragment is the base container's
        // current fragment; otherwise the null-safe calls do nothing.
        override fun onAdded(download: Download) {
            getDownloadScreenAdapter()?.addDownload(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO),true)
            val message = getString(R.string.start_download)
            toastShort(message)

            getDownloadFragment()?.checkCount()
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            // A queued download has no timing yet, so the unknown constants are sent.
            getDownloadScreenAdapter()?.update(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO), UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
            getDownloadFragment()?.checkCount()
        }

        override fun onCompleted(download: Download) {
            getDownloadScreenAdapter()?.update(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO), UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
            // The completion toast names the file by the last path segment of its URI.
            val message = getString(R.string.file_upload, download.fileUri.lastPathSegment)
            toastShort(message)
            getDownloadFragment()?.checkCount()
        }

        // Updates the item and logs the HTTP error body when Fetch provides a response.
        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            super.onError(download, error, throwable)
            getDownloadScreenAdapter()?.update(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO), UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
            throwable?.printStackTrace()
            val response = error.httpResponse
            val errorResponse = response?.errorResponse
            Log.d("TAG_TAG_ER", "$errorResponse")
            getDownloadFragment()?.checkCount()
        }

        // Only this event passes real ETA and speed values to the adapter.
        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            getDownloadScreenAdapter()?.update(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO), etaInMilliSeconds, downloadedBytesPerSecond)
            getDownloadFragment()?.checkCount()
        }

        override fun onPaused(download: Download) {
            getDownloadScreenAdapter()?.update(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO), UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
            getDownloadFragment()?.checkCount()
        }

        override fun onResumed(download: Download) {
            getDownloadScreenAdapter()?.update(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO), UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
            getDownloadFragment()?.checkCount()
        }

        override fun onCancelled(download: Download) {
            getDownloadScreenAdapter()?.update(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO), UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
            getDownloadFragment()?.checkCount()
        }

        override fun onRemoved(download: Download) {
            getDownloadScreenAdapter()?.update(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO), UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
            getDownloadFragment()?.checkCount()
        }

        override fun onDeleted(download: Download) {
            getDownloadScreenAdapter()?.update(DownloadItemContainer(download, type = DownloadItemContainer.Type.VIDEO), UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
            getDownloadFragment()?.checkCount()
        }
    }

    //Отправляет список на загрузку
    private fun enqueueDownloads(downloadList: List<VideoProgress>) {
        // Builds a generator from the download view model and turns the pending rows into Fetch
        // requests that all carry GROUP_ID.
        val downloadFileGenerator = DownloadFileGenerator(downloadViewModel)
        val fetchList: List<com.tonyodev.fetch2.Request> = downloadFileGenerator.getFetchRequestWithGroupId(GROUP_ID, downloadList)

        // The rows are deleted before the enqueue result arrives, so the same batch is not
        // enqueued twice, even when some of its requests fail.
        downloadViewModel.deleteAllVideoProgress()

        // The callback receives one pair per request. A single error dialog appears if any request
        // failed with FileNotFoundException, whatever the number of such failures.
        fetch.enqueue(fetchList) { updateList ->
            var errorExist = false
            for (pair in updateList) {
                val result = pair.first
                Log.d("DownloadInfo", "pair.first.file: ${result.file}")
                Log.d("DownloadInfo", "pair.second.value and pair.second.throwable: ${pair.second.value}", pair.second.throwable)
                // Becomes true on the first FileNotFoundException and stays true for the rest of
                // the loop.
                errorExist = errorExist || pair.second.throwable is FileNotFoundException
            }

            if (errorExist) {
                MaterialAlertDialogBuilder(this).run {
                    setTitle(R.string.error_title)
                    setMessage(R.string.error_message_not_correct_directory)
                    setPositiveButton(R.string.ok_button_dialog, null)
                    show()
                }
            }
        }
    }

    /**
     * Returns the download fragment only when it is the base container's current fragment,
     * otherwise null.
     */
    private fun getDownloadFragment(): DownloadScreenFragment? {
        fragmentManager.findFragmentById(R.id.baseContainer)?.let { fragment ->
            (fragment as? DownloadScreenFragment)?.let { downloadFragment ->
                return downloadFragment
            }
        }
        return null
    }

    /**
     * Returns null when the download fragment is not shown, so Fetch events are dropped instead of
     * being queued for it.
     */
    private fun getDownloadScreenAdapter(): DownloadScreenAdapter? {
        getDownloadFragment()?.let { fragment ->
            return fragment.adapter
        }
        return null
    }

    /**
     * Requests NUMBER_OF_ADS native ads. Each success appends to mNativeAds. After any success or
     * failure, once the loader reports it is no longer loading, the collected ads are inserted
     * into the download screen, if that screen is shown.
     */
    private fun loadNativeAds() {
        val builder = AdLoader.Builder(this, getString(R.string.id_native_ads))
        adLoader = builder.forUnifiedNativeAd { ad: UnifiedNativeAd ->
            mNativeAds.add(NativeAdContainer(UUID.randomUUID().toString(),ad))
            // A native ad loaded successfully, check if the ad loader has finished loading
            // and if so, insert the ads into the list.
            if (!adLoader.isLoading) {
                Log.d("AdsNativeInfo", "isLoading=false")
                insertAdsInDownloadScreenFragment()
            }
        }.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // A native ad failed to load, check if the ad loader has finished loading
                // and if so, insert the ads into the list.
                Log.d("AdsNativeInfo",
                    "Failed to load native ad: $errorCode")
                if (!adLoader.isLoading) {
                    insertAdsInDownloadScreenFragment()
                }
            }
        }).build()

        // Load the Native ads.
        adLoader.loadAds(AdRequest.Builder().build(), NUMBER_OF_ADS)
    }

    /**
     * Does nothing unless the download fragment is the base container's current fragment.
     */
    private fun insertAdsInDownloadScreenFragment(){
        fragmentManager.findFragmentById(R.id.baseContainer)?.let { fragment ->
            if(fragment is DownloadScreenFragment) {
                fragment.insertAdsInDownloadItems()
            }
        }
    }

    /**
     * Returns null before loadNativeAds has assigned the loader.
     */
    fun getAdLoaderValue(): AdLoader? = if (::adLoader.isInitialized) adLoader else null

    /**
     * Loads one full-width banner 100 dp tall into adView. Failed loads and opened ads clear
     * adView, and any exception during setup is printed and swallowed, leaving adView in whatever
     * state it had reached.
     */
    fun generateAdBanner() {
        try {
            val bannerAdParams = AdRequest.Builder().build()
            adView = AdView(this)
            val adSize = AdSize(
                AdSize.FULL_WIDTH,
                100
            )
            adView?.adSize = adSize
            adView?.adUnitId = getString(R.string.work_id_banner)
            adView?.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Log.d("AdsInfo", "onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.d("AdsInfo", "onAdFailedToLoad: $errorCode")
                    adView = null
                }

                override fun onAdOpened() {
                    Log.d("AdsInfo", "onAdOpened")
                    adView = null
                }

                override fun onAdLeftApplication() {
                    Log.d("AdsInfo", "onAdLeftApplication")
                }

                override fun onAdClosed() {
                    Log.d("AdsInfo", "onAdClosed")
                }
            }
            adView?.loadAd(bannerAdParams)
        }
        catch (e: Throwable){
            e.printStackTrace()
        }
    }
}
