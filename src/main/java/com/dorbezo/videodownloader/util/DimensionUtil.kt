/*
 * Converts between dp and pixels by scaling with densityDpi over the 160 dpi baseline: on a 480
 * dpi screen, 10 dp gives 30 px, and 30 px gives back 10 dp.
 */
package com.dorbezo.videodownloader.util

import android.content.Context
import android.util.DisplayMetrics

internal object DimensionUtil {
    fun convertDpToPixel(dp: Float, context: Context): Float {
        val metrics = context.resources.displayMetrics
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    fun convertPixelsToDp(px: Float, context: Context): Float {
        val metrics = context.resources.displayMetrics
        return px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

}
