/*
 * Lets the user pick the default search engine from a radio group, reading and writing the choice
 * through SearchEngineViewModel. The view model must be set up before the radio group, since the
 * group is checked from it. Each change of selection is stored at once, with no separate save
 * step.
 */
package com.dorbezo.videodownloader.feature.searchengine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RadioGroup
import android.widget.TextView

import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.feature.BaseActivity
import com.google.android.material.appbar.MaterialToolbar

import androidx.lifecycle.ViewModelProviders

class SearchEngineActivity : BaseActivity() {

    private lateinit var searchEngineViewModel: SearchEngineViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_engine)

        setupActionBar()
        setupViewModel()
        setupRadioGroup()
    }

    private fun setupRadioGroup() {
        // The stored engine is checked before the listener is attached, so this first check does
        // not write the same value back.
        when (searchEngineViewModel.searchEngine) {
            SearchEngine.GOOGLE -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.google)
            SearchEngine.BING -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.bing)
            SearchEngine.YAHOO -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.yahoo)
            SearchEngine.BAIDU -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.baidu)
            SearchEngine.YANDEX -> findViewById<RadioGroup>(R.id.radioGroup).check(R.id.yandex)
        }
        // Each radio id maps to one enum value and is saved straight away; any other id is
        // ignored.
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.google -> searchEngineViewModel.searchEngine = SearchEngine.GOOGLE
                R.id.bing -> searchEngineViewModel.searchEngine = SearchEngine.BING
                R.id.yahoo -> searchEngineViewModel.searchEngine = SearchEngine.YAHOO
                R.id.baidu -> searchEngineViewModel.searchEngine = SearchEngine.BAIDU
                R.id.yandex -> searchEngineViewModel.searchEngine = SearchEngine.YANDEX
            }
        }
    }

    private fun setupViewModel() {
        searchEngineViewModel = ViewModelProviders.of(this).get(SearchEngineViewModel::class.java)
    }

    /**
     * The title goes into the custom toolbarTitle view, and the built-in title is blanked so it is
     * not shown twice.
     */
    private fun setupActionBar() {
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_search_engine)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_redesing)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""
    }

    /**
     * The up arrow acts like the back button and reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {

        /**
         * Starts this screen; the intent carries no extras.
         */
        fun newIntent(context: Context) = Intent(context, SearchEngineActivity::class.java)
    }
}
