/*
 * Each download row shows its name, size, progress, speed with ETA, status text and the buttons
 * that fit its state, while ad rows are empty containers. Every lookup goes through
 * indexOfDownload, which matches on download id and skips rows with no video download. addDownload
 * keeps rows ordered by creation time, and update removes, inserts or refreshes a row by the
 * download's status. Button taps reach ActionListener with the id captured at bind time. itemList
 * is public, so callers that edit it must notify the adapter.
 */
package com.dorbezo.videodownloader.feature.downloadscreen.adapter

import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.R
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status
import java.io.File

/**
 * Lists downloads newest first, with ad rows that DownloadScreenFragment inserts into itemList
 * itself. Video rows are matched by download id.
 */
class DownloadScreenAdapter(private val actionListener: ActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View type codes returned by getItemViewType and checked in onCreateViewHolder to pick
         * the row layout.
         */
        private const val ITEM_VIDEO = 1
        private const val ITEM_AD = 2
        /**
         * -1 means no ETA is known, so the row shows the speed alone; a speed of 0 hides the speed
         * line entirely.
         */
        private const val UNKNOWN_REMAINING_TIME = -1L
        private const val UNKNOWN_DOWNLOADED_BYTES_PER_SECOND = 0L
    }

    /**
     * One row: a download (with the last ETA and speed reported for it) or an ad.
     */
    class ItemData {
        var downloadItemContainer: DownloadItemContainer? = null
        /**
         * Both stay at their unknown defaults until update passes values; addDownload never sets
         * them, and replacing the container keeps them.
         */
        var etaInMilliSeconds: Long = UNKNOWN_REMAINING_TIME
        var downloadedBytesPerSecond: Long = UNKNOWN_DOWNLOADED_BYTES_PER_SECOND
    }

    /**
     * Created on the first onCreateViewHolder from the parent's context and reused for every later
     * row.
     */
    private var inflater: LayoutInflater? = null

    /**
     * The adapter's own rows. Callers that change it call notifyDataSetChanged themselves.
     */
    val itemList = arrayListOf<ItemData>()

    /**
     * The download rows only, without ads; a new list on every read.
     */
    val videoItems: List<ItemData>
        get() = itemList.filter { it.downloadOrNull() != null }

    /**
     * A row holds a download only when its container is typed VIDEO, so ad rows return null and
     * never match an id.
     */
    private fun ItemData.downloadOrNull(): Download? =
        downloadItemContainer?.let { container ->
            if (container.type == DownloadItemContainer.Type.VIDEO) container.download else null
        }

    /**
     * Returns -1 when no download row has this id; addDownload updates in place rather than
     * adding, so an id appears at most once.
     */
    private fun indexOfDownload(id: Int): Int =
        itemList.indexOfFirst { it.downloadOrNull()?.id == id }

    /**
     * Adds a download row, at the top when addToTop is set, else before the first older download
     * (so rows added newest first are appended). A download already listed is updated in place.
     */
    fun addDownload(downloadItemContainer: DownloadItemContainer, addToTop: Boolean = false) {
        // A container without a download is ignored.
        val download = downloadItemContainer.download ?: return
        val index = indexOfDownload(download.id)
        if (index != -1) {
            itemList[index].downloadItemContainer = downloadItemContainer
            notifyItemChanged(index)
            return
        }

        val itemData = ItemData()
        itemData.downloadItemContainer = downloadItemContainer
        val position = if (addToTop) {
            0
        } else {
            // Example: with rows created at 300, 200 and 100, a download created at 150 finds the
            // first older row at index 2 and goes there, while one created at 50 finds none and is
            // appended.
            val older = itemList.indexOfFirst {
                val other = it.downloadOrNull()
                other != null && other.created < download.created
            }
            if (older == -1) itemList.size else older
        }
        itemList.add(position, itemData)
        notifyItemInserted(position)
    }

    /**
     * Shows the download's new state. A removed or deleted download loses its row; an unknown one
     * is added.
     */
    fun update(
        downloadItemContainer: DownloadItemContainer,
        etaInMilliSeconds: Long,
        downloadedBytesPerSecond: Long
    ) {
        val download = downloadItemContainer.download ?: return
        val index = indexOfDownload(download.id)

        // The row goes only if it is listed, and changeSize is called only after a row was really
        // removed.
        if (download.status == Status.REMOVED || download.status == Status.DELETED) {
            if (index != -1) {
                itemList.removeAt(index)
                notifyItemRemoved(index)
                actionListener.changeSize()
            }
            return
        }

        if (index == -1) {
            addDownload(downloadItemContainer)
        }
        // Looked up again, because an insertion by addDownload shifts the indices and addDownload
        // returns no position.
        val position = indexOfDownload(download.id)
        if (position != -1) {
            val itemData = itemList[position]
            itemData.downloadItemContainer = downloadItemContainer
            itemData.etaInMilliSeconds = etaInMilliSeconds
            itemData.downloadedBytesPerSecond = downloadedBytesPerSecond
            // A new row is notified twice, first as inserted and then as changed, so it is rebound
            // with the ETA and speed just set.
            notifyItemChanged(position)
        }
    }

    /**
     * Drops every row, ads included.
     */
    fun removeAll() {
        itemList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = itemList.size

    /**
     * Any row not typed AD, including one with no container at all, gets the download layout.
     */
    override fun getItemViewType(position: Int): Int =
        if (itemList[position].downloadItemContainer?.type == DownloadItemContainer.Type.AD) ITEM_AD
        else ITEM_VIDEO

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        return if (viewType == ITEM_AD) {
            // The ads stand-in exposes no ad content, so an ad row is an empty container.
            val container = FrameLayout(parent.context)
            container.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            AdHolder(container)
        } else {
            DownloadHolder(inflater?.inflate(R.layout.item_download, parent, false)!!)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DownloadHolder -> holder.bindData(itemList[position])
            is AdHolder -> holder.bindData()
        }
    }

    inner class DownloadHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Listeners are set again on every bind, so a recycled row acts on the download it shows.
         */
        fun bindData(itemData: ItemData) {
            // A row without a video download returns here and leaves the views untouched.
            val download = itemData.downloadOrNull() ?: return
            val context = itemView.context

            itemView.findViewById<TextView>(R.id.downloadName).text =
                File(download.file.replace("file://", "")).name

            val downloaded = Formatter.formatShortFileSize(context, download.downloaded.coerceAtLeast(0L))
            itemView.findViewById<TextView>(R.id.downloadSize).text =
                if (download.total > 0) {
                    context.getString(
                        R.string.download_size_of_total,
                        downloaded,
                        Formatter.formatShortFileSize(context, download.total)
                    )
                } else {
                    downloaded
                }

            // Fetch reports -1 while the size is unknown.
            itemView.findViewById<ProgressBar>(R.id.downloadProgress).progress =
                download.progress.coerceIn(0, 100)

            val speedView = itemView.findViewById<TextView>(R.id.downloadSpeed)
            // The text is cleared and the view hidden in every other case, so a recycled row never
            // keeps an old speed.
            if (download.status == Status.DOWNLOADING && itemData.downloadedBytesPerSecond > 0) {
                val speed = Formatter.formatShortFileSize(context, itemData.downloadedBytesPerSecond)
                speedView.text = if (itemData.etaInMilliSeconds >= 0) {
                    // The ETA is converted from milliseconds to seconds, so 125000 ms becomes 125
                    // s and shows as 2:05.
                    context.getString(
                        R.string.download_speed_eta,
                        speed,
                        DateUtils.formatElapsedTime(itemData.etaInMilliSeconds / DateUtils.SECOND_IN_MILLIS)
                    )
                } else {
                    context.getString(R.string.download_speed, speed)
                }
                speedView.visibility = View.VISIBLE
            } else {
                speedView.text = ""
                speedView.visibility = View.GONE
            }

            val statusView = itemView.findViewById<TextView>(R.id.downloadStatus)
            statusView.text = when (download.status) {
                Status.QUEUED -> context.getString(R.string.download_status_queued)
                Status.DOWNLOADING -> context.getString(R.string.download_status_downloading)
                Status.PAUSED -> context.getString(R.string.download_status_paused)
                Status.COMPLETED -> context.getString(R.string.download_status_completed)
                Status.FAILED -> context.getString(R.string.download_status_error, download.error.getString())
                Status.CANCELLED -> context.getString(R.string.download_status_cancelled)
                Status.REMOVED -> context.getString(R.string.download_status_removed)
                Status.DELETED -> context.getString(R.string.download_status_deleted)
                else -> context.getString(R.string.download_status_waiting)
            }

            // The id is copied so each click lambda acts on the download bound now; the share
            // lambda captures the Download object itself.
            val id = download.id
            // Pause shows while downloading or queued, resume when paused, retry after failure or
            // cancel, and view when complete; any other status hides all four.
            setupButton(
                R.id.buttonPause,
                download.status == Status.DOWNLOADING || download.status == Status.QUEUED
            ) { actionListener.onPauseDownload(id) }
            setupButton(R.id.buttonResume, download.status == Status.PAUSED) {
                actionListener.onResumeDownload(id)
            }
            setupButton(
                R.id.buttonRetry,
                download.status == Status.FAILED || download.status == Status.CANCELLED
            ) { actionListener.onRetryDownload(id) }
            setupButton(R.id.buttonView, download.status == Status.COMPLETED) {
                actionListener.onViewVideo(id)
            }
            // Shown in every state: the listener refuses a download that is not complete yet.
            setupButton(R.id.buttonShare, true) {
                actionListener.onShareDownload(download)
            }
            setupButton(R.id.buttonRemove, true) {
                // The row goes at once, before the listener counts the rows left.
                val index = indexOfDownload(id)
                if (index != -1) {
                    itemList.removeAt(index)
                    notifyItemRemoved(index)
                }
                actionListener.onRemoveDownload(id)
            }
        }

        /**
         * Visibility and the listener are set on every bind, so a button hidden in one state shows
         * again once the state changes.
         */
        private fun setupButton(buttonId: Int, visible: Boolean, action: () -> Unit) {
            val button = itemView.findViewById<Button>(buttonId)
            button.visibility = if (visible) View.VISIBLE else View.GONE
            button.setOnClickListener { action() }
        }
    }

    /**
     * Ad rows bind nothing, so the empty container made in onCreateViewHolder is all they show.
     */
    inner class AdHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData() {
        }
    }
}
