/*
 * Pairs a WebTab with card display state: the image path copied at construction and three colours,
 * starting as white, black and davygrey, used when no palette swatch exists.
 */
package com.dorbezo.videodownloader.feature.page.adapter

import android.content.Context

import androidx.core.content.ContextCompat

import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.WebTab

class WebTabContainer(val webTab: WebTab, context: Context) {

    var stringBitmap: String? = webTab.stringBitmap

    var colorBg: Int = ContextCompat.getColor(context, R.color.white)
    var colorTitle: Int = ContextCompat.getColor(context, R.color.black)
    var colorSubtitle: Int = ContextCompat.getColor(context, R.color.davygrey)
}
