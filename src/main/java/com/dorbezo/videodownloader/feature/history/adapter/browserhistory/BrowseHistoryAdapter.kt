/*
 * Shows history rows in a RecyclerView and reports row taps and delete taps to a
 * `BrowseHistoryCallback`. The adapter keeps its own copy of the list, replaced whole by
 * `setAllHistory`. Each bind fills in the title, URL and icon and attaches fresh listeners.
 */
package com.dorbezo.videodownloader.feature.history.adapter.browserhistory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.HistoryItem
import kotlinx.android.synthetic.main.item_browsehistory.view.*
import java.io.File

class BrowseHistoryAdapter(private val callback: BrowseHistoryCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var inflater: LayoutInflater? = null
    private val allHistory = ArrayList<HistoryItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (inflater == null) {
            // The inflater is taken from the first parent's context and reused for every later
            // holder.
            inflater = parent.context?.let { LayoutInflater.from(it) }
        }
        // The `!!` throws if no inflater could be made, so a holder is never created without a
        // view.
        return HistoryItemHolder(inflater?.inflate(R.layout.item_browsehistory, parent, false)!!)
    }

    override fun getItemCount(): Int {
        return allHistory.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HistoryItemHolder)
            holder.bindData(allHistory[position])
    }

    fun setAllHistory(allHistory: List<HistoryItem>) {
        this.allHistory.clear()
        // Copies the items in, so later changes to the caller's list do not reach the adapter.
        this.allHistory.addAll(allHistory)

        // Rebinds every row, because a full replacement gives no finer change to report.
        notifyDataSetChanged()
    }

    fun getAllHistory(): List<HistoryItem> {
        // Returns the adapter's own backing list, so it reflects every later `setAllHistory`.
        return allHistory
    }

    inner class HistoryItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(historyItem: HistoryItem) {
            itemView.name.text = historyItem.name
            itemView.url.text = historyItem.url

            // The listeners are set again on every bind, so a recycled holder reports the item it
            // is showing now, not the one it was first bound to.
            itemView.setOnClickListener {
                callback.clickItem(historyItem)
            }

            val imageButtonDelete: ImageButton = itemView.findViewById(R.id.delete)
            imageButtonDelete.setOnClickListener {
                callback.deleteItem(historyItem)
            }

            val options = RequestOptions()
                .centerCrop()
            // Loads the icon from a local file path, shows the stub while loading, and falls back
            // to the error stub if the file cannot be decoded.
            Glide.with(itemView.context)
                .load(File(historyItem.icon))
                .placeholder(R.drawable.ic_website_stub)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.ic_website_stub_error)
                .apply(options)
                .into(itemView.icon)

        }


    }

}
