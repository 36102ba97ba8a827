package com.dorbezo.videodownloader.feature.navigate.mainsocial

import com.dorbezo.videodownloader.db.entity.Social

/**
 * Row events from MainSocialAdapter. Receives the social shortcut bound to the tapped cell.
 */
interface MainSocialCallback {
    fun clickItem(social: Social)
}
