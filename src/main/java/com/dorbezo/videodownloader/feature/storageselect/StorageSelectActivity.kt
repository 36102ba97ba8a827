/*
 * Shows a screen with two storage choices and reports the user's pick back to the starting screen
 * through the activity result code, then closes. Tapping phone returns RESULT_PICKER and tapping
 * sdcard returns RESULT_SDCARD. Leaving through the toolbar's up arrow or back sets no result, so
 * the caller gets Android's default cancelled code.
 */
package com.dorbezo.videodownloader.feature.storageselect

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.feature.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.android.synthetic.main.activity_storage_select.*

class StorageSelectActivity : BaseActivity() {
    companion object {
        /**
         * Custom result codes, so the caller must compare against these constants rather than
         * RESULT_OK.
         */
        const val RESULT_SDCARD = 131
        const val RESULT_PICKER = 132

        fun newIntent(context: Context): Intent {
            return Intent(context, StorageSelectActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_select)
        setupActionBar()
        setupClickListener()
    }

    private fun setupClickListener() {
        phone.setOnClickListener {
            setResult(RESULT_PICKER)
            finish()
        }
        sdcard.setOnClickListener {
            setResult(RESULT_SDCARD)
            finish()
        }
    }

    private fun setupActionBar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The text goes into the layout's own toolbarTitle view, and the next line blanks the
        // action bar's built-in title so the text does not appear twice.
        toolbarTitle.text = getString(R.string.select_storage)
        supportActionBar?.title = ""
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_redesing)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up is treated exactly like back; returning true tells the framework the navigation was
        // handled.
        onBackPressed()
        return true
    }
}
