/*
 * Keeps browser tabs as WebViews, each wrapped in a swipe-refresh layout and stacked in one
 * FrameLayout, and shows only the current tab. Tabs come from the stored WebTab list on first
 * load, a default tab when that list is empty, navigation requests, or windows a page opens. Each
 * WebView gets a chrome client, a web client and a "JavaMethod" script interface. These feed
 * candidate media URLs to a UrlChecker, whose found UrlInfo goes to boxViewModel. Most callbacks
 * act only for the current tab, held in browserViewModel.currentHolderLiveData. onCreate starts
 * the checker before onViewCreated wires observers, and onDestroy quits it.
 */
package com.dorbezo.videodownloader.feature.browser.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.ContainerForDelete
import com.dorbezo.videodownloader.db.entity.HistoryItem
import com.dorbezo.videodownloader.db.entity.UrlResult
import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.extensions.lastPathSegment
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.NavigateBaseFragment
import com.dorbezo.videodownloader.feature.browser.callback.BackPressedListener
import com.dorbezo.videodownloader.feature.browser.callback.OnCallbackChromeClient
import com.dorbezo.videodownloader.feature.browser.callback.OnCallbackClient
import com.dorbezo.videodownloader.feature.browser.choicelogic.UrlChecker
import com.dorbezo.videodownloader.feature.browser.choicelogic.isVideoFormat
import com.dorbezo.videodownloader.feature.browser.viewmodel.BoxViewModel
import com.dorbezo.videodownloader.feature.browser.viewmodel.BrowserViewModel
import com.dorbezo.videodownloader.feature.browser.viewmodel.RefactoringBrowserViewModel
import com.dorbezo.videodownloader.feature.browser.viewmodel.WebContainerViewModel
import com.dorbezo.videodownloader.feature.browser.viewmodel.WebViewModel
import com.dorbezo.videodownloader.feature.browser.widget.CustomSwipeRefreshLayout
import com.dorbezo.videodownloader.feature.browser.widget.NestedWebView
import com.dorbezo.videodownloader.feature.browser.widget.settings.ConfigurationWebViewSettings
import com.dorbezo.videodownloader.feature.navigate.NavigateViewModel
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Implements BackPressedListener so back presses first walk the current WebView's history.
 */
class WebContainerFragment : NavigateBaseFragment(), BackPressedListener {

    /**
     * Activity-scoped view model shared with the host; forceInit is called first thing in
     * onCreate.
     */
    private val refactoringBrowserViewModel: RefactoringBrowserViewModel by activityViewModels()

    /*вью модели*/
    private lateinit var boxViewModel: BoxViewModel
    /**
     * Fragment-scoped models created in onCreate; reading any of them before onCreate throws,
     * which is why loadUrl tests webViewModel with isInitialized.
     */
    private lateinit var browserViewModel: BrowserViewModel
    private lateinit var webViewModel: WebViewModel
    private lateinit var webContainerViewModel: WebContainerViewModel

    /*список для поиска вебвью*/
    private val holderList = ArrayList<WebHolder>()

    /**общий контейнер для скрипта*/
    private var backgroundWebViewContainer: BackgroundWebViewContainer? = null
    /**
     * Written by loadUrl(url, tryLoad) each time a URL is loaded into the current tab.
     */
    private var tryLoad: Boolean = false

    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds the
     * fragment; it is passed to urlChecker.
     */
    private val responseHandler = Handler()       //переменная для проверки ссылки

    /**начальная высота вебВью*/
    private var stageHeight = -1

    //урл чекер
    private val urlChecker = UrlChecker<String>(responseHandler)


    /**
     * Order matters: the view models are assigned before setupUrlChecker, because the checker's
     * listener writes through boxViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        refactoringBrowserViewModel.forceInit()

        browserViewModel = ViewModelProviders.of(this).get(BrowserViewModel::class.java)
        boxViewModel = ViewModelProviders.of(this).get(BoxViewModel::class.java)
        webViewModel = ViewModelProviders.of(this).get(WebViewModel::class.java)
        webContainerViewModel =
            ViewModelProviders.of(this).get(WebContainerViewModel::class.java)

        setupUrlChecker()
    }

    /***
     * Переопределить для информирования о возможности без проблем отдавать текущее View для коммьюнити анимации
     */
    override fun returnNestedView(): View? =
        browserViewModel.currentHolderLiveData.value?.webView

    /**
     * The layout must hold the baseWebViewBox and progressContainer/progress ids that the rest of
     * this class looks up through view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_web_container, container, false)


    /**
     * Observers are registered first, then the hidden background WebView is built; both need the
     * view or context to exist.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        setupViewModelObserve()
        initBackgroundWebView()
    }

    /*============swipeRefresh===============*/
    private fun setupSwipeRefreshLayout(swipeRefreshLayout: CustomSwipeRefreshLayout) {
        // A pull reloads the wrapped WebView and hides the spinner after 300 ms whether or not the
        // page has finished loading.
        swipeRefreshLayout.also {
            it.setOnRefreshListener {
                it.webView.reload()
                Handler().postDelayed({
                    it.isRefreshing = false
                }, 300)
            }
        }
    }

    /*============BackgroundWebView===============*/
    private fun initBackgroundWebView() {
        // The background WebView is never added to a layout; it only runs pages sent by
        // loadInBackground. Its interface ignores sendToChecker and writes found results on the UI
        // thread. Nothing is built if the fragment has no context.
        context?.let {
            backgroundWebViewContainer = BackgroundWebViewContainer(WebView(it))
            backgroundWebViewContainer?.backgroundWebView?.addJavascriptInterface(
                CustomJavaScriptInterface(object :
                    CustomJavaScriptInterface.onCallbackScriptInterface {
                    override fun sendToChecker(url: String, skipCheck: Boolean) {}
                    override fun observe(listFoundUrl: ArrayList<UrlResult>) {
                        activity?.runOnUiThread {
                            webViewModel.insertAllUrlResult(listFoundUrl)
                        }
                    }

                }), "JavaMethod"
            )
        }

    }

    /*============ViewModel===============*/

    private fun setupUrlChecker() {
        // A null UrlInfo from the checker is dropped; only a found result is inserted.
        urlChecker.also {
            it.setUrlCheckerListener(object : UrlChecker.UrlCheckerListener<String> {
                override fun onUrlCheck(target: String, urlInfo: UrlInfo?) {
                    urlInfo?.let { foundUrlInfo -> boxViewModel.insert(foundUrlInfo) }
                }
            })
        }
        // Started here, before any queueUrl call from observers or web callbacks can reach it.
        urlChecker.start()
        urlChecker.looper
    }

    private fun setupViewModelObserve() {
        // One-shot first load: open the newest stored tab, then swap this observer for
        // checkWebTabForEmpty so later list changes don't rebuild tabs. With an empty store,
        // nothing is added here; the newly attached observer then receives the same empty list at
        // once (LiveData replays its latest value) and asks for a default tab.
        boxViewModel.allWebTab.observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty()) {
                // The last element is taken as the newest; with three stored tabs that is index 2.
                val lastWebTab = it[it.lastIndex]
                addWebViewInWebViewBox(createWebHolder(lastWebTab, createWebView(lastWebTab)))
                openWebTab(lastWebTab)
                setupObserverRefer()
            }
            boxViewModel.allWebTab.removeObservers(viewLifecycleOwner)
            boxViewModel.allWebTab.observe(viewLifecycleOwner, checkWebTabForEmpty())
        })

        // Every emission requeues the whole list, each entry under a fresh random UUID key, so the
        // same URL can be checked more than once.
        boxViewModel.allUrlResult.observe(viewLifecycleOwner) { list: List<UrlResult> ->
            Log.d("BackgroundWebViewTag", "getAllUrlResult list: $list")
            list.forEach {
                urlChecker.queueUrl(
                    UUID.randomUUID().toString(),
                    UrlInfo(
                        url = it.url,
                        name = it.name,
                        service = it.service
                    )
                )
            }
        }

        // Only the current tab is resized, and only when it has been laid out (height not 0) and
        // its height differs from the reported one; other tabs keep their height.
        navigateViewModel.getWebViewHeight().observe(viewLifecycleOwner) {
            stageHeight = it
            browserViewModel.currentHolderLiveData.value?.let { holder ->
                if (holder.webView.height != 0 && holder.webView.height != stageHeight) {
                    Log.d("WebViewSizeInfo", "it.webView.height =" + holder.webView.height)
                    Log.d("WebViewSizeInfo", "setHeight for webView =" + stageHeight)
                    holder.webView.layoutParams =
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            stageHeight
                        )
                }
            }
        }
        // After handling, loadInNewTab(null) resets the value so it is not replayed when the
        // observer reattaches; the null guard skips that reset emission.
        navigateViewModel.getCreateNewTab().observe(viewLifecycleOwner) {
            it?.let {
                createTab(it)
                navigateViewModel.setNavigateState(NavigateViewModel.NavigateState.WEB)
                navigateViewModel.loadInNewTab(null)
            }
        }

        // Inserting the tab also makes the stored list non-empty. The value is then set back to
        // null so a reattached observer won't add the same tab twice.
        webContainerViewModel.createDefaultTab.observe(viewLifecycleOwner) {
            it?.let { webTab ->
                boxViewModel.insert(webTab)
                addWebViewInWebViewBox(createWebHolder(webTab, createWebView(webTab)))
                openWebTab(webTab)
                webContainerViewModel.createDefaultTab.value = null
                setupObserverRefer()
            }
        }

    }

    /**
     * Registers a one-shot observer: the first non-null link opens a new tab, switches navigation
     * to WEB, and the observer removes itself. Null values are ignored and keep it attached.
     */
    private fun setupObserverRefer() {
        Log.d("ReferInfo", "init ObserverRefer")
        navigateViewModel.getRefererDecodeDecryptLink().observe(viewLifecycleOwner, object : Observer<String?> {
            override fun onChanged(link: String?) {
                link?.let {
                    Log.d("ReferInfo", "onChange refererDecodeDecryptLink: link:" + it)
                    createTab(it)
                    navigateViewModel.setNavigateState(NavigateViewModel.NavigateState.WEB)
                    navigateViewModel.getRefererDecodeDecryptLink().removeObserver(this)
                }
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createPopupWebView(
        webTab: WebTab,
        isDialog: Boolean,
        resultMsg: Message
    ): WebView {
        // Popup views skip the cookie setup and layout params that createWebView applies.
        val webView = NestedWebView(context)

        setPopupWebViewConfiguration(webView, webTab)

        (resultMsg.obj as WebView.WebViewTransport).webView = webView
        resultMsg.sendToTarget()

        return webView
    }


    private fun setPopupWebViewConfiguration(
        webView: WebView,
        webTab: WebTab
    ) {
        // Same settings, script interface and clients as a normal tab, bound to the popup's own
        // WebTab.
        ConfigurationWebViewSettings(webView)
        webView.addJavascriptInterface(setupJavaScriptInterface(webTab), "JavaMethod")

        val webChromeClient = setupWebChromeClient(webTab)
        webView.webChromeClient = webChromeClient
        webView.webViewClient = setupWebViewClient(webTab, webChromeClient, webView)
    }

    /**
     * Добавляется swipeRefreshLayout, а в нем webView
     */
    private fun addWebViewInWebViewBox(webHolder: WebHolder) {
        // Every holder starts hidden; openWebTab is what makes one visible. Popups are not loaded
        // here because their content comes through the WebViewTransport.
        webHolder.swipeLayout.visibility = View.GONE
        view?.findViewById<FrameLayout>(R.id.baseWebViewBox)?.addView(webHolder.swipeLayout)
        if (!webHolder.isPopup) webHolder.loadUrl()
        holderList.add(webHolder)
    }

    /**
     * Показывает вкладку с тем же ид, остальные скрывает; если такой нет, создаёт её
     */
    fun openWebTab(webTabForOpen: WebTab) {
        // Each holder whose uId matches becomes current and visible, and all others are hidden. If
        // none matches, a holder is built and the method calls itself once; the second pass finds
        // the new holder.
        var isFindWebTab = false
        holderList.forEach {
            if (webTabForOpen.uId == it.webTab.uId) {
                setCurrentHolder(it)
                it.swipeLayout.visibility = View.VISIBLE
                isFindWebTab = true
            } else {
                it.swipeLayout.visibility = View.GONE
            }
        }
        if (!isFindWebTab) {
            addWebViewInWebViewBox(createWebHolder(webTabForOpen, createWebView(webTabForOpen)))
            openWebTab(webTabForOpen)
        }
    }

    /**
     * Keeps the shared current holder and the address bar text in step.
     */
    private fun setCurrentHolder(webHolder: WebHolder) {
        Log.d("ReferInfo", "setCurrentHolder: " + webHolder.webTab.url)
        browserViewModel.setCurrentHolder(webHolder)
        navigateViewModel.setAddressText(webHolder.webTab.url)
    }

    /**
     * Создает и открывает новую вкладку по урлу
     */
    fun createTab(url: String) {
        // A fresh random uId makes the tab distinct from every stored one; "Name" stays until
        // onPageFinished writes the real title.
        val webTab = WebTab("Name", url, UUID.randomUUID().toString())
        boxViewModel.insert(webTab)
        addWebViewInWebViewBox(createWebHolder(webTab, createWebView(webTab)))
        openWebTab(webTab)
    }

    /**
     * Shorthand that loads with tryLoad false.
     */
    fun loadUrl(url: String) = loadUrl(url, false)

    /**
     * Acts only on the current tab and does nothing when there is none. Stored UrlInfo and
     * UrlResult rows are cleared first because they describe the previous page.
     */
    fun loadUrl(url: String, tryLoad: Boolean) {
        browserViewModel.currentHolderLiveData.value?.let {
            it.webView.removeAllViews()

            this.tryLoad = tryLoad
            // Guards against a call made before onCreate, when the lateinit model is not yet
            // assigned.
            if (this::webViewModel.isInitialized) {
                webViewModel.deleteAllUrlInfo()
                webViewModel.deleteAllUrlResult()
            }
            it.webView.loadUrl(url)
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    fun createWebView(webTab: WebTab): WebView {
        val webView = NestedWebView(context)

        // From Lollipop on, third-party cookies are enabled for this WebView; older versions only
        // have the global accept-cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        // Applies the shared WebView settings through the constructor.
        ConfigurationWebViewSettings(webView)
        webView.addJavascriptInterface(setupJavaScriptInterface(webTab), "JavaMethod")

        val webChromeClient = setupWebChromeClient(webTab)
        webView.webChromeClient = webChromeClient
        webView.webViewClient = setupWebViewClient(webTab, webChromeClient, webView)

        // Before the first height report stageHeight is -1, which equals MATCH_PARENT, so an early
        // tab fills its parent.
        webView.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                stageHeight
            )
        return webView
    }


    /**
     * Each tab gets its own interface capturing its WebTab, so URLs reported from a background tab
     * are checked against the current one and dropped.
     */
    private fun setupJavaScriptInterface(webTab: WebTab) = CustomJavaScriptInterface(object :
        CustomJavaScriptInterface.onCallbackScriptInterface {

        override fun observe(listFoundUrl: ArrayList<UrlResult>) {
            addedResult(listFoundUrl)
        }


        /*тут логика того как урлы обрабатывают и определяют что именно это видео*/
        override fun sendToChecker(url: String, skipCheck: Boolean) {
            // With skipCheck, the URL is queued without a format test under a generated name
            // "RandomName<uuid>.mp4". Otherwise it is queued only if isVideoFormat accepts it,
            // named by its last path segment. Either way, only the current tab queues.
            if (skipCheck) {
                val urlInfo = UrlInfo(
                    url = url,
                    name = "RandomName${UUID.randomUUID()}.mp4"
                )
                // Any Throwable while queueing is printed and swallowed, so it never reaches the
                // page's script call.
                try {
                    if (isCurrentTab(webTab.uId)) {
                        urlChecker.queueUrl(
                            UUID.randomUUID().toString(),
                            urlInfo = urlInfo
                        )
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            } else if (url.isVideoFormat()) {
                val urlInfo = UrlInfo(
                    url = url,
                    name = url.lastPathSegment()
                )
                try {
                    if (isCurrentTab(webTab.uId)) {
                        urlChecker.queueUrl(
                            UUID.randomUUID().toString(),
                            urlInfo = urlInfo
                        )
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }


    })

    /**добавляет результаты парсинга, если сохранённых результатов ещё нет*/
    private fun addedResult(listFoundUrl: List<UrlResult>) {
        // Moved to the UI thread because LiveData observe must be called there. The observer fires
        // once: it inserts only when no results are stored, then detaches. So a first batch lands
        // in an empty table, and a batch arriving while rows exist is dropped.
        activity?.runOnUiThread {
            webViewModel.allUrlResult.observe(this) {
                if (it.isEmpty()) {
                    webViewModel.insertAllUrlResult(listFoundUrl)
                }
                webViewModel.allUrlResult.removeObservers(this)
            }
        }
    }

    private fun setupWebViewClient(
        webTab: WebTab,
        webChromeClient: BrowserChromeClient,
        webView: WebView
    ): WebViewClient =
        BrowserClient(webChromeClient, object :
            OnCallbackClient {

            override fun onPageStarted(url: String?, favicon: Bitmap?) {
            }

            override fun openInNewTab(url: String) {}
            override fun openInNewTab(resultMsg: Message, isDialog: Boolean, isUserGesture: Boolean) {
            }
            // Writes the page preview as PNG into cacheDir, named by the URL's host, so tabs on
            // the same host overwrite one file. A URL without a host gives "preview_icon_null".
            // The path is stored on the WebTab and persisted. Only IOException is caught. If the
            // view is gone, nothing is written.
            override fun updateScreenshot(bitmap: Bitmap) {
                view?.context?.cacheDir?.let {
                    log(Thread.currentThread().name, "TEST_THREAD")

                    try {
                        val fileThumbnail = File(it, "preview_icon_${Uri.parse(webTab.url).host}")
                        FileOutputStream(fileThumbnail)
                            .use { out ->
                                bitmap.compress(
                                    Bitmap.CompressFormat.PNG,
                                    10,
                                    out
                                )
                            }
                        webTab.stringBitmap = fileThumbnail.path
                        webViewModel.updateWebTab(webTab)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            // Found video results from the web client take the same one-shot path as script
            // results.
            override fun foundYoutubeVideos(resultsList: List<UrlResult>) =
                mappingYtVideo(resultsList)

            // Persists the final URL and title, which replace the placeholder name set when the
            // tab was created.
            override fun onPageFinished(title: String, url: String) {
                webTab.url = url
                webTab.name = title
                webViewModel.updateWebTab(webTab)

            }

            // Checker requests from a tab other than the current one are ignored.
            override fun sendUrlInfo(urlInfo: UrlInfo) {
                try {
                    if (isCurrentTab(webTab.uId)) {
                        urlChecker.queueUrl(UUID.randomUUID().toString(), urlInfo)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

        }, webView)

    /**
     * передаёт найденные ролики в результаты
     */
    @Synchronized
    private fun mappingYtVideo(resultsList: List<UrlResult>) {
        addedResult(resultsList)
    }

    /**
     * Стандартная конфигурация Browser Chrome Client
     */
    private fun setupWebChromeClient(webTab: WebTab): BrowserChromeClient =
        BrowserChromeClient(object : OnCallbackChromeClient {


            // Runs the URL in the hidden background WebView, whose interface stores whatever
            // results its page reports.
            override fun loadInBackground(url: String) {
                //load in background URL
                backgroundWebViewContainer?.backgroundWebView?.loadUrl(url)
            }

            override fun foundYoutubeVideos(resultsList: List<UrlResult>) {
                mappingYtVideo(resultsList)
            }

            override fun receivedTitle(view: WebView?, title: String?) {
                refactoringBrowserViewModel.receivedTitle(view, title)
            }

            override fun addHistoryItem(historyItem: HistoryItem) {
                webViewModel.insert(historyItem)
            }

            // Progress is drawn only for the current tab; the bar is shown on every update and
            // hidden once it reaches 100.
            override fun progress(progressInt: Int) {
                if (isCurrentTab(webTab.uId)) {
                    view?.findViewById<FrameLayout>(R.id.progressContainer)?.let { container ->
                        container.visibility = View.VISIBLE
                        view?.findViewById<ProgressBar>(R.id.progress)?.progress =
                            progressInt
                        if (progressInt == 100) {
                            view?.findViewById<FrameLayout>(R.id.progressContainer)?.visibility =
                                View.GONE
                        }
                    }
                }
            }

            // Builds a popup tab: an about:blank WebTab marked popup is stored, its WebView is
            // handed to the requester through resultMsg, and it is added as a popup holder (so no
            // loadUrl) and then shown.
            override fun openInNewTab(resultMsg: Message, isDialog: Boolean, isUserGesture: Boolean) {
                val webTabForCreate =
                    WebTab("blank", "about:blank", UUID.randomUUID()
                        .toString(), popup = true)
                boxViewModel.insert(webTabForCreate)

                val webView =
                    createPopupWebView(
                        webTabForCreate,
                        isDialog,
                        resultMsg
                    )

                addWebViewInWebViewBox(
                    createWebHolder(webTabForCreate, webView, true)
                )

                openWebTab(webTabForCreate)
                Log.d("NewWindow", "isDialog: $isDialog")
                Log.d("NewWindow", "isUserGesture: $isUserGesture")
            }

            // Same steps as createTab, but driven by the page rather than navigation.
            override fun openInNewTab(url: String) {
                val webTabForCreate =
                    WebTab("Name", url, UUID.randomUUID().toString())
                boxViewModel.insert(webTabForCreate)
                addWebViewInWebViewBox(
                    createWebHolder(webTabForCreate, createWebView(webTabForCreate))
                )
                openWebTab(webTabForCreate)
            }

            // When the current tab changes URL, the address bar follows and the stored results for
            // the old page are cleared; other tabs' URL changes are ignored.
            override fun currentUrl(url: String) {
                try {
                    if (isCurrentTab(webTab.uId)) {
                        navigateViewModel.setAddressText(url)
                        webViewModel.deleteAllUrlInfo()
                        webViewModel.deleteAllUrlResult()
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            override fun sendUrlInfo(urlInfo: UrlInfo) {
                try {
                    if (isCurrentTab(webTab.uId)) {
                        urlChecker.queueUrl(UUID.randomUUID().toString(), urlInfo)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        })


    /**
     * Removes the tab from storage, then its holder from the list and the view, and destroys its
     * WebView. singleOrNull finds nothing, and so removes nothing, if no holder or more than one
     * matches.
     */
    fun deleteTab(containerForDelete: ContainerForDelete) {
        /*сюда приходит контейнер который нужно удалить*/

        boxViewModel.deleteWebTab(containerForDelete.webTab)
        val deletedHolder = holderList.singleOrNull { it.webTab.uId == containerForDelete.webTab.uId }
        deletedHolder?.let {
            holderList.remove(it)
            view?.findViewById<FrameLayout>(R.id.baseWebViewBox)?.removeView(it.swipeLayout)
            it.webView.destroy()
        }

        // The current holder still points at the deleted tab here, so this check says whether
        // another tab must be shown: the newest remaining holder first, otherwise the newest
        // stored tab other than the deleted one.
        if (isCurrentTab(containerForDelete.webTab.uId)) {

            /*Если не составить список, то придется рвать голову, потому что данные
        * обновляются, когда просыпается обсервер*/
            val listInBD = boxViewModel.allWebTab.value


            if (holderList.isNotEmpty()) {
                openWebTab(holderList[holderList.lastIndex].webTab)
            } else if (!listInBD.isNullOrEmpty()) {
                /*если местный список пустой, но в БД есть хоть один контейнер*/
                val arrayListTabs = listInBD as ArrayList<WebTab>
                val deletedWebTab = arrayListTabs.singleOrNull {
                    it.uId == containerForDelete.webTab.uId
                }

                deletedWebTab?.let {
                    arrayListTabs.remove(it)
                }

                if (arrayListTabs.isNotEmpty()) openWebTab(arrayListTabs[arrayListTabs.lastIndex])
            }
        }
    }

    /**
     * Returns false after stepping back in the current WebView's history. Returns true when there
     * is no current WebView or it is at its first entry (currentIndex 0).
     */
    override fun onBackPressed(): Boolean {
        val backForwardList =
            browserViewModel.currentHolderLiveData.value?.webView?.copyBackForwardList()
                ?: return true

        return if (backForwardList.currentIndex > 0)
            browserViewModel.currentHolderLiveData.value?.webView?.goBack().run {
                false
            }
        else true
    }


    /**
     * False whenever no holder is current, since a null uId never equals the given one.
     */
    private fun isCurrentTab(uId: String) =
        browserViewModel.currentHolderLiveData.value?.webTab?.uId == uId


    /**проверка на пустоту списка контейнеров, для добавления дефолтной вкладки*/
    private fun checkWebTabForEmpty() = Observer<List<WebTab>> {
        if (it.isEmpty()) {
            view?.findViewById<FrameLayout>(R.id.baseWebViewBox)?.removeAllViews()/*удаляет все*/
            webContainerViewModel.createDefaultTab()/*срабатывает коллбек обсервера, который добавляет вебвью в бокс*/
        }
    }

    /**
     * Pending checks are cleared before the checker is quit, so queued URLs are not processed
     * during teardown.
     */
    override fun onDestroy() {
        urlChecker.clearChecker()
        urlChecker.quit()
        super.onDestroy()
    }

    /*============WebHolder===============*/
    private fun createWebHolder(webTab: WebTab, webView: WebView) =
        createWebHolder(webTab, webView, false)

    /**
     * Pairs a tab with its WebView and a new swipe layout wrapping it; requireActivity throws if
     * the fragment is not attached.
     */
    private fun createWebHolder(webTab: WebTab, webView: WebView, isPopup: Boolean): WebHolder =
        WebHolder(
            webTab,
            webView,
            isPopup,
            CustomSwipeRefreshLayout(
                requireActivity(),
                webView
            ).also {
                setupSwipeRefreshLayout(it)
            }
        )


    /**
     * This screen supplies an empty title.
     */
    override fun returnTitle(): String = ""

    companion object {
        private const val KEY_WEB_TAB = "key_web_tab"

        /**
         * Stores the WebTab in the arguments as a Serializable under KEY_WEB_TAB.
         */
        fun newInstance(webTab: WebTab) = WebContainerFragment().apply {
            arguments = Bundle().apply {
                putSerializable(KEY_WEB_TAB, webTab)
            }
        }
    }
}
