/*
 * Lists found URL items in a RecyclerView and hands row events to a FoundUrlCallback. The owner
 * fills the list through setAllUrls. Each bound row shows the item's name or a fallback string,
 * and its formatted size. Tapping a row passes the item to the callback. Each bind also resets the
 * preview image and asks the callback to queue a thumbnail load for that holder.
 */
package com.dorbezo.videodownloader.feature.dialogfound.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.R

class FoundUrlAdapter(private val callback: FoundUrlCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Created from the first parent's context, then reused for every later holder.
     */
    private var inflater: LayoutInflater? = null
    private val allUrls = arrayListOf<FoundUrlItemData>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (inflater == null) { inflater = LayoutInflater.from(parent.context) }
        // The same item layout is inflated whatever the view type; attachToRoot is false because
        // RecyclerView attaches the view itself.
        return FoundUrlHolder(inflater?.inflate(R.layout.item_found_url, parent, false)!!)
    }

    override fun getItemCount(): Int = allUrls.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FoundUrlHolder -> holder.bindData(allUrls[position])
            is BannerHolder -> holder.bindData()
        }
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * affect rows until this is called again.
     */
    fun setAllUrls(allUrls: List<FoundUrlItemData>) {
        this.allUrls.clear()
        this.allUrls.addAll(allUrls)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return ITEM_VIDEO
    }

    inner class FoundUrlHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(urlInfo: FoundUrlItemData) {
            // An empty name falls back to a generic string resource.
            if (TextUtils.isEmpty(urlInfo.name)) {
                itemView.findViewById<TextView>(R.id.path).text = itemView.context.getString(R.string.unknow_name)
            } else {
                itemView.findViewById<TextView>(R.id.path).text = urlInfo.name
            }
            itemView.findViewById<TextView>(R.id.size).text = urlInfo.generateSize()

            itemView.setOnClickListener {
                callback.clickItem(urlInfo)
            }

            // Holders are recycled, so the stub is set first; otherwise a reused row would show
            // the previous item's thumbnail until the new load finishes.
            itemView.findViewById<ImageView>(R.id.imagePreview).setImageResource(R.drawable.ic_download_stub)
            callback.queueThumbnail(this, urlInfo.url)
        }
    }

    inner class BannerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData() {
        }
    }

    companion object {
        private const val ITEM_VIDEO = 1
    }
}
