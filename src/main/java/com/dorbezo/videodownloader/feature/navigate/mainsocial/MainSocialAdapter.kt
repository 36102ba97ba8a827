package com.dorbezo.videodownloader.feature.navigate.mainsocial

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.Social

/**
 * Social shortcuts of the bottom bar: one icon per site; a tap hands the site to the callback.
 */
class MainSocialAdapter(private val callback: MainSocialCallback) :
    RecyclerView.Adapter<MainSocialAdapter.SocialHolder>() {

    private val allSocial = ArrayList<Social>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SocialHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_main_social, parent, false)
        return SocialHolder(itemView)
    }

    override fun getItemCount(): Int {
        return allSocial.size
    }

    override fun onBindViewHolder(holder: SocialHolder, position: Int) {
        holder.bindData(allSocial[position])
    }

    /**
     * Copies the items into the adapter's own list and redraws all cells.
     */
    fun setAllSocial(allSocial: List<Social>) {
        this.allSocial.clear()
        this.allSocial.addAll(allSocial)

        notifyDataSetChanged()
    }

    inner class SocialHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val icon: ImageView = itemView.findViewById(R.id.socialIcon)

        /**
         * The listener is reset on every bind, so a recycled holder reports the item it shows.
         */
        fun bindData(social: Social) {
            icon.setImageResource(social.image)
            icon.contentDescription = Uri.parse(social.url).host ?: social.url

            itemView.setOnClickListener {
                callback.clickItem(social)
            }
        }
    }
}
