/*
 * Shows the open web tabs in a vertical list, fed by PageViewModel's LiveData of WebTabContainer.
 * Each emission replaces the adapter contents and pushes a tab-count title through the shared
 * navigateViewModel. Item taps and deletions are also sent to navigateViewModel; only the
 * close-all action goes to pageViewModel. The slide-in layout animation plays when the list goes
 * from empty to filled and again each time the fragment gains visibility focus.
 */
package com.dorbezo.videodownloader.feature.page

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.ContainerForDelete
import com.dorbezo.videodownloader.db.entity.WebTab
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.extensions.runLayoutAnimation
import com.dorbezo.videodownloader.feature.NavigateBaseFragment
import com.dorbezo.videodownloader.feature.page.adapter.WebTabAdapter
import com.dorbezo.videodownloader.feature.page.adapter.WebTabCallback
import com.dorbezo.videodownloader.feature.page.adapter.WebTabContainer
import com.dorbezo.videodownloader.util.model.AnimationItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.fragment_page.*

class PageFragment : NavigateBaseFragment() {

    companion object {
        private const val TAG = "NavigateDrawerFragmentTAG"

        fun newInstance() = PageFragment()
    }

    // Kept as a field so visibilityFocus can detach and re-attach this same instance.
    private var observer: Observer<List<WebTabContainer>>? = null
    private lateinit var pageViewModel: PageViewModel

    private val animate: AnimationItem =
        AnimationItem("Slide from right", R.anim.layout_animation_from_right)
    private val adapter: WebTabAdapter =
        WebTabAdapter(object : WebTabCallback {
            override fun clickItem(webTab: WebTab) {
                navigateViewModel.tryOpenWebTab(webTab)
            }

            override fun deleteItem(containerForDelete: ContainerForDelete) {
                navigateViewModel.tryDeleteItem(containerForDelete)
            }
        })


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        "onCreateView".log("OUT_TAGS")
        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    // No fixed title; the tab-count title is pushed from the observer instead.
    override fun returnTitle(): String? {
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        // setupViewModel must come before setupViewModelObserve, which reads the lateinit
        // pageViewModel and would otherwise throw UninitializedPropertyAccessException.
        setupViewModel()
        setupViewModelObserve()
    }

    override fun returnNestedView(): View? {
        return view?.findViewById(R.id.recycler)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the close-all item is handled; deletion waits for the dialog's positive button. The
        // super result is still returned either way.
        if (item.itemId == R.id.actionCloseAllTabs) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_title_remove_all_tabs)
                .setMessage(R.string.dialog_message_remove_all_tabs)
                .setPositiveButton(R.string.dialog_text_positive_button) { _, _ ->
                    pageViewModel.deleteAllWebTab()
                }
                .setNegativeButton(R.string.dialog_text_negative_button, null)
                .show()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupRecycler() {
        // reverseLayout is true, so the first tab in the list sits at the bottom and later ones
        // stack upward.
        recycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter
    }

    private fun setupViewModel() {
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel::class.java)
    }

    private fun setupViewModelObserve() {
        observer = Observer {
            // Emptiness is read before the new data replaces it, so only the first fill animates.
            // For example, 0 → 3 tabs animates, while 3 → 4 does not.
            val isEmpty = adapter.getAllWebTab().isEmpty()
            adapter.setAllWebTab(it)
            // Exactly one tab uses the singular string. Zero or two or more use the counter, so 0
            // tabs yields tabs_counter with "0".
            val tabsTitle = if (it.size == 1)
                getString(R.string.tab_single,
                    it.size.toString()
                ) else getString(R.string.tabs_counter, it.size.toString())
            navigateViewModel.setTitleToolbarOnlyTabsScreen(tabsTitle)
            if (isEmpty){
                showAnimateRecycler()
            }
        }
        // Registered against viewLifecycleOwner, so it stops with the view.
        observer?.let { pageViewModel.getAllWebTab().observe(viewLifecycleOwner, it) }
    }

    private fun showAnimateRecycler() {
        recycler?.runLayoutAnimation(animate)
    }

    override fun visibilityFocus() {
        super.visibilityFocus()
        // Top and maximum bottom padding come from dimens on every focus, overriding whatever the
        // layout set.
        view?.findViewById<RecyclerView>(R.id.recycler)?.setPadding(
            0,
            resources.getDimension(R.dimen.dimen_page_recycler_top_padding).toInt(),
            0,
            resources.getDimension(R.dimen.dimen_page_recycler_bottom_padding_max).toInt()
        )
        // Focus can arrive before onViewCreated has built the view model, hence the guard.
        if (this::pageViewModel.isInitialized) {
            // getAllWebTab returns the same LiveData each time, so removal really detaches the
            // view-owned registration. Re-adding the observer under a different owner without
            // removing it first makes LiveData throw IllegalArgumentException. Re-observing
            // redelivers the latest list, refreshing the adapter and title.
            observer?.let { pageViewModel.getAllWebTab().removeObserver(it) }
            observer?.let { pageViewModel.getAllWebTab().observe(this, it) }
        }
        // The cast assumes the parent gives the recycler margin-capable layout params.
        // requestLayout applies the zeroed margins and new padding.
        view?.findViewById<RecyclerView>(R.id.recycler)?.let { view ->
            view.layoutParams.let { it as ViewGroup.MarginLayoutParams }
                .setMargins(0, 0, 0, 0)
            view.requestLayout()
        }
        // Runs on every focus, regardless of whether the list was empty.
        showAnimateRecycler()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        "onCreate".log("OUT_TAGS")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        "onAttach".log("OUT_TAGS")
    }

    override fun onDetach() {
        super.onDetach()
        "onDetach".log("OUT_TAGS")
    }

    override fun onDestroy() {
        super.onDestroy()
        "onDestroy".log("OUT_TAGS")
    }
}
