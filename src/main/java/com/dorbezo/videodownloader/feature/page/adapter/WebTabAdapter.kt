/*
 * Shows browser tabs as cards in a RecyclerView and reconciles its own list with each new tab list
 * pushed in. setAllWebTab drops tabs whose uId has gone, copies changed fields into matching
 * containers and appends new ones. WebTabHolder.bindData then fills a card from its container,
 * loads the screenshot file with Glide and tints the card from the image's palette. Taps and
 * delete presses go to the WebTabCallback.
 */
package com.dorbezo.videodownloader.feature.page.adapter

import android.graphics.BitmapFactory
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.ContainerForDelete
import com.dorbezo.videodownloader.db.entity.WebTab
import com.google.android.material.card.MaterialCardView

import java.io.File

class WebTabAdapter(private val callback: WebTabCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created from the first parent's context and reused for every later holder.
     */
    private var inflater: LayoutInflater? = null

    /**
     * Backing list that setAllWebTab edits in place; its indices are the adapter positions.
     */
    private val items: ArrayList<WebTabContainer> = arrayListOf()

    /**
     * Returns the backing list itself, so later setAllWebTab calls change what the caller holds.
     */
    fun getAllWebTab(): List<WebTabContainer> {
        return items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.context)
        return WebTabHolder(inflater?.inflate(R.layout.item_web_tab, parent, false)!!)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is WebTabHolder -> holder.bindData(position)
        }
    }

    fun setAllWebTab(allWebTab: List<WebTabContainer>) {
        // An empty input clears everything in one step and skips the matching below.
        if (allWebTab.isEmpty()) {
            items.clear()
            notifyDataSetChanged()
            return
        }

        val removeList = mutableListOf<WebTabContainer>()
        // Remove pass: a container stays only if exactly one incoming entry shares its uId;
        // singleOrNull returns null on zero or several matches, so duplicate uIds in the input
        // also drop it.
        items.forEach { container ->
            val webTabModel = allWebTab.singleOrNull { it.webTab.uId == container.webTab.uId }
            if (webTabModel == null) {
                removeList.add(container)
                notifyDataSetChanged()
            }
        }
        // Removing after the loop keeps items unchanged while forEach walks it.
        if (removeList.isNotEmpty())
            items.removeAll(removeList)

        val insertList = mutableListOf<WebTabContainer>()
        // Update and insert pass over the trimmed list. Example: items [A, B, C] and input [B, D]
        // leave [B] after removal; B is updated in place if customEquals reports a difference, and
        // D is appended, giving [B, D].
        allWebTab.forEachIndexed { index, webTabContainer ->
            val webTabModel = items.singleOrNull { it.webTab.uId == webTabContainer.webTab.uId }
            if (webTabModel == null) {
                insertList.add(webTabContainer)
            } else if (!webTabModel.webTab.customEquals(webTabContainer.webTab)) {
                webTabModel.webTab.name = webTabContainer.webTab.name
                webTabModel.webTab.url = webTabContainer.webTab.url
                webTabModel.webTab.stringBitmap = webTabContainer.webTab.stringBitmap
                webTabModel.colorTitle = webTabContainer.colorTitle
                webTabModel.colorSubtitle = webTabContainer.colorSubtitle
                webTabModel.colorBg = webTabContainer.colorBg
                webTabModel.stringBitmap = webTabContainer.stringBitmap
                notifyItemChanged(items.indexOf(webTabModel))
            }
        }
        // New tabs go to the end in input order, not at their index in allWebTab; insPos is read
        // before addAll so the notified range starts at the first new row.
        if (insertList.isNotEmpty()) {
            val insPos = items.count()
            items.addAll(insertList)
            notifyItemRangeInserted(insPos, insertList.size)
        }
    }

    inner class WebTabHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Every bind sets text, both listeners, the image and the colours, so a recycled card
         * shows only the tab at this position.
         */
        fun bindData(position: Int) {
            val container = items[position]
            val webTab = container.webTab

            // Elevation drops by one per position, for example row 0 at 0 and row 3 at -3, so
            // earlier cards draw above later ones where they overlap; the property exists only
            // from Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.elevation = -position.toFloat()
            }

            itemView.findViewById<TextView>(R.id.name).text = webTab.name
            itemView.findViewById<TextView>(R.id.url).text = webTab.url
            itemView.setOnClickListener { callback.clickItem(webTab) }
            // Delete hands over the tab with an empty list in its ContainerForDelete.
            itemView.findViewById<FrameLayout>(R.id.delete).setOnClickListener { callback.deleteItem(ContainerForDelete(webTab, arrayListOf())) }

            // A null stringBitmap gives a null file, which leaves both Glide and the palette step
            // without an image.
            val file = if (container.stringBitmap != null) File(container.stringBitmap!!) else null
            // A second decode of the same file feeds only the palette; any failure is printed and
            // treated as no bitmap.
            val bmp = try { file?.let { BitmapFactory.decodeFile(it.path) } } catch (e: Throwable) { e.printStackTrace(); null }
            // The image is sized to the ImageView's current width and height, and Glide caches
            // both source and result on disk.
            Glide.with(itemView.context)
                    .load(file)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_website_stub)
                    .override(itemView.findViewById<ImageView>(R.id.image).width, itemView.findViewById<ImageView>(R.id.image).height)
                    .into(itemView.findViewById<ImageView>(R.id.image))
            // The palette is generated synchronously during bind. Without a dark vibrant swatch the
            // container colours are used, so a recycled card keeps none of another tab's.
            val swatch = bmp?.let { Palette.from(it).generate().darkVibrantSwatch }
            if (swatch != null) {
                itemView.findViewById<MaterialCardView>(R.id.rootLayout).setCardBackgroundColor(swatch.rgb)
                itemView.findViewById<TextView>(R.id.name).setTextColor(swatch.titleTextColor)
                itemView.findViewById<TextView>(R.id.url).setTextColor(swatch.bodyTextColor)
            } else {
                itemView.findViewById<MaterialCardView>(R.id.rootLayout).setCardBackgroundColor(container.colorBg)
                itemView.findViewById<TextView>(R.id.name).setTextColor(container.colorTitle)
                itemView.findViewById<TextView>(R.id.url).setTextColor(container.colorSubtitle)
            }
        }
    }
}
