package com.dorbezo.videodownloader.util.model

/**
 * A named layout animation: resourceId is the layout-animation resource that
 * RecyclerView.runLayoutAnimation loads.
 */
data class AnimationItem(
    val name: String,
    val resourceId: Int
)
