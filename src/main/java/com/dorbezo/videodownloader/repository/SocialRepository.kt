/*
 * Provides a fixed list of five social sites, each a URL paired with an icon resource, as
 * LiveData. The list is built and published once in the constructor and never changes. Observers
 * therefore get the same five entries at once. The public field is read-only LiveData over a
 * private mutable holder.
 */
package com.dorbezo.videodownloader.repository

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.Social

import java.util.ArrayList

class SocialRepository(application: Application) {

    private val mutableSocial = MutableLiveData<List<Social>>()
    /**
     * Exposed as read-only LiveData so outside code cannot replace the list.
     */
    val allSocial: LiveData<List<Social>> = mutableSocial

    init {
        val socialList = ArrayList<Social>()
        socialList.add(Social("https://www.tiktok.com", R.drawable.ic_tiktok))
        socialList.add(Social("https://www.instagram.com", R.drawable.ic_social_instagram_50))
        socialList.add(Social("https://www.facebook.com", R.drawable.ic_social_facebook_50))
        socialList.add(Social("https://vimeo.com", R.drawable.ic_social_vimeo_50))
        socialList.add(Social("https://www.dailymotion.com", R.drawable.ic_social_dailymotion_50))
        // Setting value directly requires the main thread, so this repository must be constructed
        // there.
        mutableSocial.value = socialList
    }
}
