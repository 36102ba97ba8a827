/*
 * Replays a layout animation: it loads the item's animation resource, refreshes every adapter
 * item, then schedules the animation for the next layout pass.
 */
package com.dorbezo.videodownloader.extensions

import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.RecyclerView

import com.dorbezo.videodownloader.util.model.AnimationItem

fun RecyclerView.runLayoutAnimation(item: AnimationItem) {
    layoutAnimation = AnimationUtils.loadLayoutAnimation(context, item.resourceId)
    adapter?.notifyDataSetChanged()
    scheduleLayoutAnimation()
}
