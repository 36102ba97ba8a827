/*
 * Shows the found video links as a bottom-anchored dialog list and lets the user queue one link or
 * all of them for download. It also hosts the activity's banner ad. Item clicks and the
 * download-all button go to FoundUrlViewModel, and the fragment reacts to three of its LiveData
 * streams: the item list, the no-free-space flag and the close flag. Row thumbnails are requested
 * through ThumbnailDownloader and drawn into each row with Glide. The downloader is started in
 * onCreate, has its queue cleared in onDestroyView and is quit in onDestroy, so it lives as long
 * as the fragment rather than its view.
 */
package com.dorbezo.videodownloader.feature.dialogfound

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.extensions.takePermission
import com.dorbezo.videodownloader.feature.dialogfound.adapter.FoundUrlAdapter
import com.dorbezo.videodownloader.feature.dialogfound.adapter.FoundUrlAdapter.FoundUrlHolder
import com.dorbezo.videodownloader.feature.dialogfound.adapter.FoundUrlCallback
import com.dorbezo.videodownloader.feature.dialogfound.adapter.FoundUrlItemData
import com.dorbezo.videodownloader.feature.navigate.NavigateActivity
import com.google.android.gms.ads.AdView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class FoundUrlDialog : DialogFragment() {

    companion object {
        fun newInstance() = FoundUrlDialog()
    }

    /**
     * Built in setAdapter once the view exists; the list observer reaches it through a safe call.
     */
    private var adapter: FoundUrlAdapter? = null
    private lateinit var foundUrlViewModel: FoundUrlViewModel
    private lateinit var mThumbnailDownloader: ThumbnailDownloader<FoundUrlHolder>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViewModel()
        setStyle(STYLE_NORMAL, R.style.CustomFragmentDialog)
        // Handler() binds to the calling thread's looper, here the main thread, and is given to
        // the downloader as its response handler.
        val responseHandler = Handler()
        mThumbnailDownloader = ThumbnailDownloader(responseHandler)
        mThumbnailDownloader.setThumbnailDownloadListener(
            object : ThumbnailDownloader.ThumbnailDownloadListener<FoundUrlHolder> {
                override fun onThumbnailDownloaded(
                    target: FoundUrlHolder,
                    thumbnail: Bitmap
                ) {
                    // Draws the fetched bitmap into the row's imagePreview, cropped to fill it; if
                    // loading fails, the download stub icon is shown instead.
                    Glide.with(target.itemView.context)
                        .load(thumbnail)
                        .centerCrop()
                        .error(R.drawable.ic_download_stub)
                        .into(target.itemView.findViewById<ImageView>(R.id.imagePreview))
                }
            })
        mThumbnailDownloader.start()
        mThumbnailDownloader.looper
        Log.i(
            "ThumbnailDownloader",
            "Background thread started"
        )
    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog span the full screen width, wrap its content height and sit at the
        // bottom edge.
        dialog?.window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.BOTTOM)
        }
        dialog?.window?.let {
            it.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onResume() {
        // Resumes the banner when there is one; getBanner returns null outside NavigateActivity,
        // so then nothing happens.
        getBanner()?.resume()
        super.onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_found_url, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecycler()

        // The AdView belongs to the activity and a view can have only one parent. So it is
        // detached from its current parent, which is also emptied, before it is added to this
        // dialog's ad container; adding it while still attached would throw.
        val banner = getBanner()
        banner?.let {
            (banner.parent as? ViewGroup)?.let { parent ->
                parent.removeView(banner)
                parent.removeAllViews()
            }
            requireView().findViewById<FrameLayout>(R.id.adContainer).removeAllViews()
            requireView().findViewById<FrameLayout>(R.id.adContainer).addView(banner)
        }

        //if no adv
        if (banner == null) {
            requireView().findViewById<FrameLayout>(R.id.adContainer).visibility =
                View.GONE
        }

        requireView().findViewById<MaterialButton>(R.id.buttonDownloadAll).setOnClickListener {
            // The download-all action is handed to takePermission with the permission message
            // rather than run directly.
            takePermission(
                Runnable{
                    foundUrlViewModel.actionDownloadAll()
                },
                context = it.context,
                templateMessage = R.string.message_dialog_need_permission_for_upload_video
            )
        }
    }

    private fun getBanner(): AdView? {
        val activity = activity
        if (activity is NavigateActivity) {
            return activity.adView
        }
        return null
    }

    private fun setupViewModel() {
        foundUrlViewModel = ViewModelProviders.of(this).get(FoundUrlViewModel::class.java)
    }

    private fun setupRecycler() {
        requireView().findViewById<RecyclerView>(R.id.recyclerUrls).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerUrls).setHasFixedSize(true)
        setAdapter()
    }

    private fun setAdapter() {
        // Row clicks go through the same permission step as download-all but queue only the
        // clicked item; rows' thumbnail requests are forwarded to the downloader.
        adapter = FoundUrlAdapter(object : FoundUrlCallback {
            override fun clickItem(urlInfo: FoundUrlItemData) {
                context?.let {
                    takePermission(
                        Runnable {
                            foundUrlViewModel.checkFreeSpaceAndAddToLoad(urlInfo)
                        },
                        context = it,
                        templateMessage = R.string.message_dialog_need_permission_for_upload_video
                    )
                }
            }

            override fun queueThumbnail(foundUrlHolder: FoundUrlHolder, url: String?) {
                mThumbnailDownloader.queueThumbnail(foundUrlHolder, url)
            }

        })
        requireView().findViewById<RecyclerView>(R.id.recyclerUrls).adapter = adapter
        // Observers are attached only here, after the adapter is set, so the first list emission
        // already has an adapter to fill.
        setupViewModelObserve()
    }

    override fun onPause() {
        getBanner()?.pause()
        super.onPause()
    }

    private fun setupViewModelObserve() {
        // Largest items come first: sizes 3, 10 and 5 are shown as 10, 5, 3.
        foundUrlViewModel.getAllFoundUrlItemData().observe(this,
            { listUrls ->
                adapter?.setAllUrls(
                    listUrls.sortedBy { it.size }
                        .reversed()
                )
            })

        foundUrlViewModel.dialogNotFreeSpaceLiveData.observe(this,
            { show ->
                if (show) {
                    activity?.let {
                        MaterialAlertDialogBuilder(it)
                            .setTitle(getString(R.string.error_title))
                            .setMessage(getString(R.string.no_free_space))
                            .setPositiveButton(getString(R.string.ok_button_dialog), null)
                            .show()
                    }
                    // Resets the flag after showing the alert. LiveData replays its latest value
                    // to new observers, so a true left in place would show the alert again.
                    foundUrlViewModel.showDialogNotFreeSpace(false)
                }
            })

        foundUrlViewModel.closeDialogLiveData.observe(this,
            { close ->
                if (close) {
                    dismiss()
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops thumbnail requests still queued for rows of the destroyed view; the downloader
        // itself keeps running until onDestroy.
        mThumbnailDownloader.clearQueue()
    }

    override fun onDestroy() {
        super.onDestroy()
        mThumbnailDownloader.quit()
        Log.i(
            "ThumbnailDownloader",
            "Background thread destroyed"
        )
    }
}
