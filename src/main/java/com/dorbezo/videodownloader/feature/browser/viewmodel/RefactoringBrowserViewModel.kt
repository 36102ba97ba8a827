/*
 * Reacts to page titles by working out which video service the page URL belongs to and starting
 * that service's repository search. Twitter results are turned into UrlInfo rows with their remote
 * sizes and saved, while the other services' searches run without a result being used here.
 * Facebook searches are skipped when the URL matches the previous one, and Twitter searches are
 * skipped while an earlier Twitter job is still active.
 */
package com.dorbezo.videodownloader.feature.browser.viewmodel

import android.app.Application
import android.webkit.WebView

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.browser.choicelogic.Define
import com.dorbezo.videodownloader.feature.browser.choicelogic.RefactoringService
import com.dorbezo.videodownloader.feature.browser.choicelogic.Service
import com.dorbezo.videodownloader.repository.service.dailtymotion.DailymotionRepository
import com.dorbezo.videodownloader.repository.service.facebook.FacebookRepository
import com.dorbezo.videodownloader.repository.service.ok.OkRepository
import com.dorbezo.videodownloader.repository.service.twitter.TwitterRepository
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepository
import com.dorbezo.videodownloader.util.RemoteFilesUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RefactoringBrowserViewModel(
    application: Application
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "RefactoringBrowserViewModel"
    }

    /**
     * Tracks the single Twitter search job so that a new one starts only when none is running.
     */
    private var twitterJob: Job? = null
    internal val urlInfoRepository = UrlInfoRepository(application)
    /**
     * Starts empty, so the first Facebook URL always counts as new.
     */
    internal var lastFBUrl: String = ""
    /**
     * Nullable; when it is null, searchOnFacebook does nothing and raises no error.
     */
    var facebookRepository: FacebookRepository? = FacebookRepository()

    fun forceInit() {
        log("Called forceInit() $TAG", TAG)
    }

    /**
     * The title is only logged; nothing happens if the view or its URL is null.
     */
    fun receivedTitle(view: WebView?, title: String?) {
        val currentUrl = view?.url ?: return
        viewModelScope.launch(Dispatchers.IO) {
            log("Call receivedTitle: title=$title ; currentUrl=$currentUrl", TAG)
            // URLs matched to no handled service fall into the empty else branch.
            val service = Define.toDefine(currentUrl)
            when (service) {
                RefactoringService.TWITTER -> searchOnTwitter(service, currentUrl)
                RefactoringService.DAILYMOTION -> searchOnDailymotion(service, currentUrl)
                RefactoringService.OK -> searchOnOk(service, currentUrl)
                RefactoringService.FACEBOOK -> {
                    // Compares and stores under the lock, so two calls for the same page can't
                    // both start a search. For example, with lastFBUrl "a" and currentUrl "b", the
                    // result is true and lastFBUrl becomes "b"; a following call with "b" returns
                    // false.
                    val isNewUrl = synchronized(this@RefactoringBrowserViewModel) {
                        (lastFBUrl != currentUrl).also { lastFBUrl = currentUrl }
                    }
                    if (isNewUrl) {
                        searchOnFacebook(service, currentUrl)
                    }
                }
                else -> {
                }
            }
        }
    }

    internal fun searchOnFacebook(
        refactoringService: RefactoringService,
        targetUrl: String,
    ) {
        // Only fails on a mismatched service; receivedTitle always passes the service that matches
        // the method.
        if (refactoringService != RefactoringService.FACEBOOK) {
            throw Throwable("Invalid Service")
        }
        // Errors are logged and swallowed, so a failed search never cancels viewModelScope.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                facebookRepository?.searchVideoFile(targetUrl)
            } catch (e: Throwable) {
                log(e, TAG)
            }
        }
    }

    internal fun searchOnOk(
        refactoringService: RefactoringService,
        targetUrl: String,
    ) {
        if (refactoringService != RefactoringService.OK) {
            throw Throwable("Invalid Service")
        }
        viewModelScope.launch(Dispatchers.Main) {
            // A fresh repository is created for each call, so no state is carried between
            // searches.
            val repository = OkRepository()
            try {
                repository.searchVideoFile(targetUrl)
            } catch (e: Throwable) {
                log(e, TAG)
            }
        }
    }

    internal fun searchOnDailymotion(
        refactoringService: RefactoringService,
        targetUrl: String,
    ) {
        if (refactoringService != RefactoringService.DAILYMOTION) {
            throw Throwable("Invalid Service")
        }
        viewModelScope.launch(Dispatchers.Main) {
            val repository = DailymotionRepository()
            try {
                repository.searchVideoFile(targetUrl)
            } catch (e: Throwable) {
                log(e, TAG)
            }
        }
    }

    /**
     * The instance lock makes the check-then-launch atomic, so two concurrent calls can't each
     * start a job.
     */
    @Synchronized
    internal suspend fun searchOnTwitter(
        refactoringService: RefactoringService,
        targetUrl: String,
    ) {
        if (refactoringService != RefactoringService.TWITTER) {
            throw Throwable("Invalid Service")
        }
        // Calls made while a job is active are dropped, including ones for a different URL.
        if (twitterJob == null || twitterJob?.isActive != true) {
            twitterJob = viewModelScope.launch(Dispatchers.IO) {
                log("Run twitterJob", TAG)
                try {
                    val result = TwitterRepository().searchVideoFile(targetUrl)
                    // Each map entry becomes one UrlInfo built from the URL value, the entry key
                    // and the TWITTER ordinal.
                    val urlList = result.entries.map {
                        UrlInfo(
                            it.value,
                            0.0,
                            it.key,
                            Service.TWITTER.ordinal
                        ).apply {
                            // The remote size is fetched separately for each entry on the IO
                            // dispatcher.
                            setFixSize(RemoteFilesUtil.getRemoteFilesSize(it.value))
                        }
                    }.toMutableList()
                    // An empty result writes nothing.
                    if (urlList.isNotEmpty()) {
                        urlInfoRepository.insert(urlList)
                    }
                } catch (e: Throwable) {
                    // Once the job has finished, the next call can start a new search.
                    e.printStackTrace()
                }
            }
        }
    }
}
