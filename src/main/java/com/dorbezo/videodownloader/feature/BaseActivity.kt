/*
 * Makes every subclass activity return the asset manager of its own resources.
 */
package com.dorbezo.videodownloader.feature

import android.content.res.AssetManager
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun getAssets(): AssetManager = resources.assets
}
