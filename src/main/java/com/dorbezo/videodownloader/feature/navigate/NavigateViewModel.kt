/*
 * Holds the shared UI state of the browser-style screens as LiveData that fragments observe, and
 * turns typed text into a page load in a new or the current tab. Screen changes go through
 * setNavigateState and then setNavigateStateClear. That path ignores repeats, records the previous
 * screen as the back target only when entering TABS, re-expands the action bar and publishes to
 * navigateStateLiveData. Observers of getNavigateStateLiveData then toggle action bar visibility,
 * which is hidden only on WEB. Typed text passes through URLcorrection before it reaches
 * createNewTab or openInCurrentTab. The repositories are created in init, and their LiveData is
 * exposed directly or mapped.
 */
package com.dorbezo.videodownloader.feature.navigate

import android.app.Application
import android.util.Log
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.dorbezo.videodownloader.App
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.ContainerForDelete
import com.dorbezo.videodownloader.db.entity.Social
import com.dorbezo.videodownloader.db.entity.VideoProgress
import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.navigate.NavigateViewModel.NavigateState.*
import com.dorbezo.videodownloader.repository.SearchEngineRepository
import com.dorbezo.videodownloader.repository.SocialRepository
import com.dorbezo.videodownloader.repository.UrlResultRepository
import com.dorbezo.videodownloader.repository.VideoProgressRepository
import com.dorbezo.videodownloader.repository.WebTabRepository
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepository
import java.net.URLEncoder

class NavigateViewModel(application: Application) : AndroidViewModel(application) {
    private var socialRepository: SocialRepository
    private val urlInfoRepository: UrlInfoRepository
    private var searchEngineRepository: SearchEngineRepository
    private var urlResultRepository: UrlResultRepository
    private var videoProgressRepository: VideoProgressRepository
    private var allSocial: LiveData<List<Social>>
    private var allUrlInfo: LiveData<List<UrlInfo>>
    /**
     * Plain copy of the current screen, read synchronously by getNavigationState and
     * onAttachFragment; setNavigateStateClear updates it together with navigateStateLiveData, so
     * the two stay in step.
     */
    private var navigateState: NavigateState = NEW_TAB_OR_HISTORY
    private var searchText = MutableLiveData<String>("")
    private var addressText = MutableLiveData<String>("")
    private var showBottomWidget = MutableLiveData<Boolean>()
    private var bottomMarginBaseContainer = MutableLiveData<Int>()
    private var translationYBottomWidget = MutableLiveData<Float>(0f)
    private var titleToolbarLiveData = MutableLiveData<String?>("")
    private val createNewTab = MutableLiveData<String?>()
    private val openInCurrentTab = MutableLiveData<String?>()
    private val tryOpenWebTabLiveData = MutableLiveData<WebTab?>(null)
    private val tryDeleteWebTabLiveData = MutableLiveData<ContainerForDelete?>(null)
    /**
     * Stays -1 until a caller reports a real height through setWebViewHeight.
     */
    private val webViewHeight = MutableLiveData<Int>(-1)
    /**
     * Screen to return to on back; it is non-null only after entering TABS from another screen.
     */
    private val backArrowLiveData = MutableLiveData<NavigateState?>(null)
    private var webTabRepository: WebTabRepository
    private var webTabCount: LiveData<Int>
    private val expandedActionBar = MutableLiveData<Boolean?>(null)
    private val menuActionBarResource = MutableLiveData<Int>()
    private val actionBarVisibility = MutableLiveData<Boolean>(true)
    private val refererDecodeDecryptLink = MutableLiveData<String?>(null)

    /**
     * Returns the mutable holder itself, so callers can write to it without going through the
     * setter.
     */
    fun getRefererDecodeDecryptLink() = refererDecodeDecryptLink
    fun setRefererDecodeDecryptLink(link: String?) {
        refererDecodeDecryptLink.value = link
    }

    fun getMenuActionBarResource(): LiveData<Int> {
        return menuActionBarResource
    }

    fun getActionBarVisibility(): LiveData<Boolean> {
        return actionBarVisibility
    }

    private fun setMenuActionBarResource(menuId: Int) {
        menuActionBarResource.value = menuId
    }

    private fun setActionBarVisibility(isVisible: Boolean) {
        actionBarVisibility.value = isVisible
    }

    fun getExpandedActionBarLiveData(): LiveData<Boolean?> {
        return expandedActionBar
    }


    fun setExpandedActionBarLiveData(expanded: Boolean?) {
        expandedActionBar.value = expanded
    }

    fun getWebTabCount(): LiveData<Int> {
        return webTabCount
    }

    fun getBackArrowLiveData(): LiveData<NavigateState?> {
        return backArrowLiveData
    }

    fun setBackArrow(backNavigateState: NavigateState?) {
        backArrowLiveData.value = backNavigateState
    }

    fun getWebViewHeight(): LiveData<Int> {
        return webViewHeight
    }

    fun setWebViewHeight(value: Int) {
        webViewHeight.value = value
    }

    fun getTitleToolbarLiveData(): LiveData<String?> {
        return titleToolbarLiveData
    }

    fun setTitleToolbar(toolBarTitle: String) {
        titleToolbarLiveData.value = toolBarTitle
    }

    fun setTitleToolbarOnlyTabsScreen(toolBarTitle: String) {
        // Ignored unless the current screen is TABS, so other screens keep their own titles.
        if (navigateState == TABS) titleToolbarLiveData.value = toolBarTitle
    }


    fun getCreateNewTab(): LiveData<String?> {
        return createNewTab
    }

    fun getOpenInCurrentTab(): LiveData<String?> {
        return openInCurrentTab
    }

    fun loadInNewTab(newUrl: String?) {
        // Non-null text is normalised into a loadable URL; null is published as is.
        if (newUrl != null) createNewTab.value = URLcorrection(newUrl)
        else createNewTab.value = newUrl
    }

    init {
        socialRepository = SocialRepository(application)
        urlInfoRepository = UrlInfoRepository(application)
        searchEngineRepository = SearchEngineRepository(application)
        urlResultRepository = UrlResultRepository(application)
        videoProgressRepository = VideoProgressRepository(application)

        allSocial = socialRepository.allSocial
        allUrlInfo = urlInfoRepository.getAllUrlInfo()
        // The cast requires the Application to be App; the tab repository comes from its container
        // and is not built per ViewModel like the others.
        webTabRepository = (application as App).appContainer.webTabRepository
        webTabCount = webTabRepository.getWebTabCount()

        log("init NavigationViewModel")
    }

    fun setTranslationYBottomWidget(value: Float) {
        translationYBottomWidget.value = value
    }

    fun getTranslationYBottomWidget(): LiveData<Float> {
        return translationYBottomWidget
    }

    fun openInCurrentTab(newUrl: String?) {
        if (newUrl != null) {
            openInCurrentTab.value = URLcorrection(newUrl)
            // на случай если мы где-нибудь, при нажатии кнопки "открыть в текущей вкладке" мы автоматически переходим в webFragment
            setNavigateStateClear(WEB)
        } else {
            openInCurrentTab.value = newUrl
        }
    }

    fun getBottomMarginBaseContainer(): LiveData<Int> {
        return bottomMarginBaseContainer
    }


    fun getOpenWebTabLiveData(): LiveData<WebTab?> {
        return tryOpenWebTabLiveData
    }

    fun tryOpenWebTab(webTab: WebTab?) {
        // Null is ignored, so neither the tab LiveData nor the screen changes.
        if (webTab != null) {
            tryOpenWebTabLiveData.value = webTab
            setNavigateStateClear(WEB)
        }
    }

    fun getAllSocial(): LiveData<List<Social>> {
        return allSocial
    }

    // текущий navigateState
    fun getNavigationState(): NavigateState {
        return navigateState
    }

    private val navigateStateLiveData = MutableLiveData<NavigateState>(navigateState)
    fun getNavigateStateLiveData(): LiveData<NavigateState> {
        // Each call returns a new mapped LiveData, and Transformations.map runs the function only
        // while it is observed, so action bar visibility follows the state only if someone
        // observes this result.
        return Transformations.map(navigateStateLiveData) {
            when (it) {
                NEW_TAB_OR_HISTORY -> setActionBarVisibility(true)
                WEB -> setActionBarVisibility(false)
                TABS -> setActionBarVisibility(true)
                DOWNLOAD -> setActionBarVisibility(true)
                OPTIONS -> setActionBarVisibility(true)
            }
            it
        }
    }


    fun getAddressTextLiveData(): LiveData<String> {
        return addressText
    }

    // используется при попытке поменять navigateState. Если navigateState поменялся раньше, то не меняем.
    fun setNavigateState(newNavigateState: NavigateState) {

        // Setting the same value again still notifies active observers, so the web screen receives
        // the address again when it returns.
        if (newNavigateState == WEB) {
            // повторно публикуем текущий адрес
            addressText.value?.let {
                addressText.value = it
            }
        }
        setNavigateStateClear(newNavigateState = newNavigateState)
    }

    private fun setNavigateStateClear(newNavigateState: NavigateState) {
        // Asking for the current screen is a no-op, which leaves the back arrow and the action bar
        // expansion untouched.
        if (newNavigateState != navigateState) {
            // Example: going from WEB to TABS makes WEB the back target; going from TABS to
            // DOWNLOAD clears it.
            if (newNavigateState == TABS) setBackArrow(navigateState)
            else setBackArrow(null)
            setExpandedActionBarLiveData(true)
            log("setState: $newNavigateState")
            // The field is assigned before publishing, so observers that call getNavigationState
            // see the new screen.
            navigateState = newNavigateState
            updateState(newNavigateState)
        }
    }

    private fun updateState(newNavigateState: NavigateState) {
        navigateStateLiveData.value = newNavigateState
    }

    fun setSearchText(value: String) {
        searchText.value = value
    }

    fun setAddressText(value: String) {
        addressText.value = value
    }

    fun getDeleteWebTabLiveData(): LiveData<ContainerForDelete?> {
        return tryDeleteWebTabLiveData
    }

    fun tryDeleteItem(containerForDelete: ContainerForDelete?) {
        tryDeleteWebTabLiveData.value = containerForDelete
    }


    fun getAllUrlInfo(): LiveData<List<UrlInfo>> {
        return Transformations.map(allUrlInfo) {
            // Only ever sets the widget to shown, and only when there is at least one entry; an
            // empty list leaves it unchanged.
            if (it.isNotEmpty()) showBottomWidget.value = true
            it
        }
    }

    fun insert(videoProgress: VideoProgress) {
        videoProgressRepository.insert(videoProgress)
    }

    fun setHeightBottomWidget(value: Int) {
        // Skips equal values, so observers are not notified again for an unchanged height.
        if (bottomMarginBaseContainer.value != value) bottomMarginBaseContainer.value = value
    }

    private fun URLcorrection(checkedUrl: String): String {
        return when {
            Patterns.WEB_URL.matcher(checkedUrl).matches() ->
                when {
                    checkedUrl.startsWith("http") -> checkedUrl
                    else -> "http://$checkedUrl"
                }
            else -> searchEngineRepository.getSearchEngine().value + URLEncoder.encode(checkedUrl, "UTF-8")
        }
    }

    fun loadUrlOrSearchText(searchText: String) {
        // On the web screen the text replaces the current page; on any other screen it opens a new
        // tab.
        if (navigateState == WEB) openInCurrentTab(searchText) else loadInNewTab(searchText)
    }

    fun deleteAllUrlResult() {
        urlResultRepository.deleteAllUrlResult()
    }

    fun deleteAllUrlInfo() {
        urlInfoRepository.deleteAllUrlInfo()
    }

    override fun onCleared() {
        Log.d("NightModeInfo", "onCleared")
        super.onCleared()
    }

    enum class NavigateState {
        WEB, NEW_TAB_OR_HISTORY, TABS, DOWNLOAD, OPTIONS
    }

    fun onClickBackArrowOrBackPressed() {
        // Goes through setNavigateState, not the private setter, so returning to WEB also
        // re-publishes the address; the back target is then cleared so a second press does
        // nothing.
        backArrowLiveData.value.let {
            if (it != null) {
                setNavigateState(it)
                backArrowLiveData.value = null
            }
        }

    }

    fun onAttachFragment() {
        // Chooses the action bar menu for the current screen; WEB and OPTIONS get 0, so no menu
        // resource is chosen for them.
        setMenuActionBarResource(when (navigateState) {
            WEB -> 0
            NEW_TAB_OR_HISTORY -> R.menu.history_menu
            TABS -> R.menu.page_menu
            DOWNLOAD -> R.menu.download_sceen_menu
            OPTIONS -> 0
        })
    }
}
