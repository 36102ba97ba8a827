/*
 * Shows the download list kept by the host activity's Fetch instance, with native ads placed among
 * the rows, and sends each row action back to Fetch. Fetch, the ad loader and the ad list all come
 * from the activity only when it is a NavigateActivity; with any other host, every Fetch action
 * does nothing and no ads are placed. onResume reloads the group's downloads into the adapter from
 * Fetch's callback, then checkCount toggles between the list and the empty view. Ads are placed
 * only while the activity's ad loader exists and is not loading.
 */
package com.dorbezo.videodownloader.feature.downloadscreen

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.VideoProgress
import com.dorbezo.videodownloader.extensions.runLayoutAnimation
import com.dorbezo.videodownloader.extensions.showRatingDialog
import com.dorbezo.videodownloader.extensions.toastShort
import com.dorbezo.videodownloader.feature.NavigateBaseFragment
import com.dorbezo.videodownloader.feature.downloadscreen.adapter.ActionListener
import com.dorbezo.videodownloader.feature.downloadscreen.adapter.DownloadItemContainer
import com.dorbezo.videodownloader.feature.downloadscreen.adapter.DownloadScreenAdapter
import com.dorbezo.videodownloader.feature.downloadscreen.adapter.getString
import com.dorbezo.videodownloader.feature.downloadscreen.adapter.NativeAdContainer
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.dorbezo.videodownloader.feature.videoplayer.VideoPlayerActivity
import com.dorbezo.videodownloader.testfeature.TestEncryptActivity
import com.dorbezo.videodownloader.util.model.AnimationItem
import com.google.android.gms.ads.AdLoader
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Status

import kotlinx.android.synthetic.main.fragment_download_screen.*

import java.io.File

class DownloadScreenFragment : NavigateBaseFragment(), ActionListener {

    companion object {

        private const val REQUEST_CODE_RETURN_WITH_VIDEO_PLAYER = 36

        fun newInstance(): DownloadScreenFragment =
            DownloadScreenFragment()

        /**
         * Exposes the adapter package's Error.getString extension through the companion.
         */
        fun convert(error: Error): String = error.getString()
    }

    private var downloadScreenViewModel: DownloadScreenViewModel? = null
    private var list: ArrayList<VideoProgress>? = null

    /**
     * The view model is set up here, before any view exists, because the view hooks only start in
     * onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViewModel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_download_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        setupViewModelObserve()
    }

    override fun returnTitle(): String =
        getString(R.string.downloads)

    /**
     * Created in setupRecycler, so it stays null until onViewCreated; every caller goes through a
     * null check.
     */
    var adapter: DownloadScreenAdapter? = null
        private set

    /**
     * Every branch falls through to super, so the return value never shows whether an item was
     * handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionDeleteAll -> {
                // Delete all clears Fetch's records, empties the adapter directly and starts the
                // empty animation. It also resets the bottom widget's offset to 0.
                navigateViewModel.setTranslationYBottomWidget(0f)
                getFetch()?.let { fetch ->
                    fetch.deleteAll()
                }
                adapter?.removeAll()
                emptyView.startAnimationWhenEmpty()
            }
            // Pause and resume act on the whole NavigateActivity.GROUP_ID group, the same group
            // that loadToAdapter reads.
            R.id.actionPauseAll -> getFetch()?.pauseGroup(NavigateActivity.GROUP_ID)
            R.id.actionResumeAll -> getFetch()?.resumeGroup(NavigateActivity.GROUP_ID)
            R.id.actionGoToTest -> {
                val intent = Intent(activity, TestEncryptActivity::class.java)
                startActivity(intent)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun getFetch(): Fetch? =
        activity?.let {
            if (it is NavigateActivity)
                it.returnFetch()
            else null
        }

    override
    fun onResume() {
        super.onResume()
        checkCount()
        loadToAdapter()
        checkCount()
    }

    /**
     * The downloads arrive asynchronously in Fetch's callback, so every step that depends on them
     * runs inside it.
     */
    private fun loadToAdapter() {
        getFetch()?.getDownloadsInGroup(NavigateActivity.GROUP_ID) {
            Log.d("AdsInfo", "getDownloadsInGroup -Func- : $it")
            // Newest downloads first
            ArrayList(it.sortedWith(Comparator { first, second -> second.created.compareTo(first.created) }))
                .map { DownloadItemContainer(it, null, DownloadItemContainer.Type.VIDEO) }
                .forEach {
                    adapter?.addDownload(it)
                }
            // The rows arrive after onResume's checks, so the list is shown from here.
            checkCount()
            if (!isLoadingAd()) {
                insertAdsInDownloadItems()
            }
        }
    }

    /**
     * With no ad loader this reports true, so callers skip placing ads until the activity has a
     * loader that has finished loading.
     */
    private fun isLoadingAd(): Boolean {
        return if (getAdLoaderFromActivity() == null) true
        else {
            getAdLoaderFromActivity()!!.isLoading
        }
    }

    private fun getAdLoaderFromActivity(): AdLoader? {
        activity?.let { activity ->
            if (activity is NavigateActivity) {
                activity.getAdLoaderValue()?.let {
                    return it
                }
            }
        }
        return null
    }

    private fun getNativeAds(): ArrayList<NativeAdContainer> {
        activity?.let { activity ->
            if (activity is NavigateActivity) {
                return activity.mNativeAds
            }
        }
        return arrayListOf()
    }

    /**
     * Every ad in the activity's list is placed again on each call, first removing rows already
     * holding an ad with the same id. With 20 or more rows, ads are spread size / ads + 1 apart;
     * otherwise they are 4 apart, starting at position 1. For example, 25 rows and 3 ads give a
     * spacing of 9, so ads go to 1, 10 and 19. With 6 rows and 2 ads, they go to 1 and 5.
     */
    fun insertAdsInDownloadItems() {

        val nativeAds = getNativeAds()

        if (nativeAds.isEmpty()) return

        val downloadItems = adapter?.itemList

        if (!downloadItems.isNullOrEmpty()) {
            // The spacing uses the list size before earlier ads are removed, so rows left from a
            // previous call count toward it.
            val adFrequency: Int =
                if (downloadItems.size >= 20) downloadItems.size / nativeAds.size + 1 else 4
            var index = 1

            // Drop ads inserted earlier before placing them again
            for (ad in nativeAds) {
                downloadItems.removeAll {
                    it.downloadItemContainer?.nativeAdContainer?.id == ad.id
                }
            }

            for (ad in nativeAds) {
                // A slot past the end of the list is skipped. The index still advances, so the
                // later ads in the list are skipped as well.
                if (downloadItems.size >= index) {
                    val adItemContainer =
                        DownloadItemContainer(
                            null,
                            ad,
                            DownloadItemContainer.Type.AD
                        )
                    val itemData = DownloadScreenAdapter.ItemData()
                    itemData.downloadItemContainer = adItemContainer
                    downloadItems.add(index, itemData)
                }
                index += adFrequency
            }

            // The list is edited in place rather than through addDownload, so the whole adapter
            // has to be refreshed.
            adapter?.notifyDataSetChanged()
        }
    }

    private fun setupRecycler() {
        recyclerDownloads.layoutManager = LinearLayoutManager(context)
        recyclerDownloads.setHasFixedSize(true)
        adapter = DownloadScreenAdapter(this)
        recyclerDownloads.adapter = adapter
    }

    /**
     * Scoped to the activity, so other fragments on the same activity get the same instance.
     * Throws when the fragment is not attached.
     */
    private fun setupViewModel() {
        downloadScreenViewModel = ViewModelProviders
            .of(activity ?: throw Exception("Invalid Activity"))
            .get(DownloadScreenViewModel::class.java)
    }

    private fun setupViewModelObserve() {
        // The navigation's bottom margin is copied onto the empty view, but only when its layout
        // params support margins.
        navigateViewModel.getBottomMarginBaseContainer().observe(this, Observer { margin ->
            val params = emptyView.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                params.setMargins(0, 0, 0, margin)
                emptyView.requestLayout()
            }
        })
    }

    /**
     * Any return from the player, whatever the result code, shows the rating dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_RETURN_WITH_VIDEO_PLAYER)
            activity?.showRatingDialog()
    }

    override fun onPauseDownload(downloadId: Int) {
        getFetch()?.pause(downloadId)
    }

    override fun onShareDownload(download: Download) {

        if (download.status != Status.COMPLETED) {
            toastShort(getString(R.string.file_not_ready))
            return
        } else
            activity?.let { activity ->
                try {
                    val file = File(download.file.replace("file://", ""))
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "com.dorbezo.videodownloader.fileprovider",
                        file
                    )
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.type = "video/*"
                    val chooser = Intent.createChooser(shareIntent, "fddfw")
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(chooser)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
    }

    override fun onResumeDownload(downloadId: Int) {
        getFetch()?.resume(downloadId)
    }

    /**
     * This deletes the download in Fetch and re-checks the count; the adapter is not changed here.
     */
    override fun onRemoveDownload(downloadId: Int) {
        navigateViewModel.setExpandedActionBarLiveData(true)
        getFetch()?.delete(downloadId)
        checkCount()
    }

    override fun onRetryDownload(downloadId: Int) {
        getFetch()?.retry(downloadId)
    }

    override fun changeSize() {
        checkCount()
    }

    /**
     * Looks up the download asynchronously and opens the player only if its file is still on disk;
     * otherwise it shows a toast. The request code brings control back to onActivityResult.
     */
    override fun onViewVideo(downloadId: Int) {
        getFetch()?.getDownload(downloadId) {
            it?.let {
                val file = File(it.fileUri.path.orEmpty())
                if (file.exists()) {
                    val playIntent = VideoPlayerActivity.newIntent(context, file.path)
                    startActivityForResult(playIntent, REQUEST_CODE_RETURN_WITH_VIDEO_PLAYER)
                } else {
                    toastShort(getString(R.string.video_does_not_exist))
                }
            }
        }
    }


    /**
     * The choice depends on videoItems, not on the full item list, so a list holding only ads
     * still shows the empty view. The views use safe calls because this can run while the fragment
     * has no view.
     */
    fun checkCount() {

        if (adapter != null) {
            if (adapter!!.videoItems.isEmpty()) {
                recyclerDownloads?.visibility = View.GONE
                emptyView?.startAnimationWhenEmpty()
            } else {
                recyclerDownloads?.visibility = View.VISIBLE
            }
        }
    }

    private val animate = AnimationItem("Slide from right", R.anim.layout_animation_from_right)

    /**
     * Each time the screen gets focus, ads are placed again, the empty animation is restarted and
     * the list's slide-in animation is replayed.
     */
    override fun visibilityFocus() {
        super.visibilityFocus()
        if (!isLoadingAd()) {
            insertAdsInDownloadItems()
        }
        emptyView?.startAnimationWhenEmpty()
        recyclerDownloads?.let { it.runLayoutAnimation(animate) }
    }

    override fun returnNestedView(): View? = view?.findViewById<View>(R.id.emptyView)
}
