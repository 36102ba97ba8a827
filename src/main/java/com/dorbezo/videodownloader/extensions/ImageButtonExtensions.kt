/*
 * Applies a color state list as the image tint of an ImageButton through ImageViewCompat.
 */
package com.dorbezo.videodownloader.extensions

import android.content.res.ColorStateList
import android.widget.ImageButton

import androidx.core.widget.ImageViewCompat

fun ImageButton.paintOver(tintList: ColorStateList) {
    ImageViewCompat.setImageTintList(this, tintList)
}
