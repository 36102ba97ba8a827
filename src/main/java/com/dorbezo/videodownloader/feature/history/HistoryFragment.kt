/*
 * Shows the saved browse history as a list and passes item clicks, item deletions and a clear-all
 * menu action to the view models. A `HistoryViewModel` supplies the list as LiveData, and each
 * update is reversed and handed whole to `BrowseHistoryAdapter`, which calls back through
 * `BrowseHistoryCallback`. Opening an item goes to the inherited `navigateViewModel` as a new tab,
 * while deletions go to `HistoryViewModel`. `onViewCreated` must attach the adapter and create the
 * view model before observing, because `historyViewModel` is `lateinit` and the observer writes
 * into the adapter.
 */
package com.dorbezo.videodownloader.feature.history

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
import com.dorbezo.videodownloader.db.entity.HistoryItem
import com.dorbezo.videodownloader.extensions.hideKeyboard
import com.dorbezo.videodownloader.extensions.runLayoutAnimation
import com.dorbezo.videodownloader.feature.NavigateBaseFragment
import com.dorbezo.videodownloader.feature.history.adapter.browserhistory.BrowseHistoryAdapter
import com.dorbezo.videodownloader.feature.history.adapter.browserhistory.BrowseHistoryCallback
import com.dorbezo.videodownloader.util.model.AnimationItem
import com.dorbezo.videodownloader.widget.EmptyListWidget
import kotlinx.android.synthetic.main.fragment_history.*
import kotlinx.android.synthetic.main.fragment_history.view.*

class HistoryFragment : NavigateBaseFragment() {

    companion object {
        fun newInstance() = HistoryFragment()
    }

    private lateinit var historyViewModel: HistoryViewModel

    // Built with the fragment itself, but it reads `historyViewModel` only when a row is tapped,
    // which happens after `setupViewModel` has run.
    private val adapterHistory = BrowseHistoryAdapter(object : BrowseHistoryCallback {
        override fun deleteItem(historyItem: HistoryItem) {
            this@HistoryFragment.hideKeyboard()
            // Expands the action bar before the row goes away, since removing items can leave the
            // list too short to scroll it back open.
            navigateViewModel.setExpandedActionBarLiveData(true)
            historyViewModel.deleteHistoryItem(historyItem)
        }

        override fun clickItem(historyItem: HistoryItem) {
            this@HistoryFragment.hideKeyboard()
            navigateViewModel.loadInNewTab(historyItem.url)
        }
    })

    // Layout animation replayed on the recycler whenever the list is shown again or becomes empty.
    private val animate = AnimationItem("Slide from right", R.anim.layout_animation_from_right,)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerHistory()
        setupViewModel()
        setupViewModelObserve()

    }

    // Replays the empty-state and list animations each time the base class reports the screen as
    // focused.
    override fun visibilityFocus() {
        super.visibilityFocus()
        showAnimateRecycler()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionClearHistory -> {
                historyViewModel.deleteAllHistory()
            }
        }
        // Returns the base class's result for every item, including the clear-history action
        // handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun returnTitle(): String {
        return getString(R.string.history)
    }

    private fun setupRecyclerHistory() {
        historyRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        historyRecycler.setHasFixedSize(true)
        historyRecycler.adapter = adapterHistory
    }

    private fun setupViewModel() {
        historyViewModel = ViewModelProviders.of(this).get(HistoryViewModel::class.java)
    }

    private fun setupViewModelObserve() {
        // Observed with the view's lifecycle, so updates stop when the view is destroyed and a
        // new view does not add to the old observers.
        historyViewModel.allHistory.observe(viewLifecycleOwner, Observer { history ->
            if (history.isEmpty()) {
                containerHistory.visibility = View.GONE
            } else {
                containerHistory.visibility = View.VISIBLE
            }
            val isHistoryEmpty = history.isEmpty()
            // The adapter shows the rows in reverse LiveData order; for example, [a, b, c] is
            // displayed as c, b, a.
            adapterHistory.setAllHistory(history.reversed())
            // Plays the animation only when the list becomes empty, so the empty widget animates
            // in when the last row is deleted or history is cleared.
            if (isHistoryEmpty) {
                showAnimateRecycler()
            }
        })

        // Matches the empty view's bottom margin to the base container's, and skips the change
        // when its layout params carry no margins.
        navigateViewModel.getBottomMarginBaseContainer().observe(viewLifecycleOwner, Observer { bottomMargin ->
            val lp = emptyView.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.setMargins(0, 0, 0, bottomMargin)
                emptyView.requestLayout()
            }
        })

    }

    private fun showAnimateRecycler() {
        // Looks both views up through the nullable `view`, so a call before the view exists or
        // after it is destroyed does nothing.
        view?.findViewById<EmptyListWidget>(R.id.emptyView)?.startAnimationWhenEmpty()
        view?.findViewById<RecyclerView>(R.id.historyRecycler)?.runLayoutAnimation(animate)
    }

    // Returns the recycler as the scrolling child for the base class, or null when there is no
    // view.
    override fun returnNestedView(): View? {
        return view?.historyRecycler
    }

}
