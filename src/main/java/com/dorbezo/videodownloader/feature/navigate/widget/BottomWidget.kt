/*
 * A bottom bar view that inflates widget_bottom and coordinates a search field, a five-column grid
 * of social shortcuts, an open-tabs counter button and an embedded NavigateWidget. The host
 * supplies a Callback through setListener and a NavigateListener through
 * setOnNavigationItemSelectedListener, and events reach the host only after those are set. Typing
 * reports the text to the host and swaps the search action for the tabs button. Submitting by
 * button or keyboard hands the text to loadSearInWebView. setNavigateStatus maps a screen state to
 * the visible sub-bars and the NavigateWidget state, and each call arms a one-shot layout observer
 * that resets translationY.
 */
package com.dorbezo.videodownloader.feature.navigate.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.db.entity.Social
import com.dorbezo.videodownloader.feature.navigate.NavigateViewModel.NavigateState
import com.dorbezo.videodownloader.feature.navigate.mainsocial.MainSocialAdapter
import com.dorbezo.videodownloader.feature.navigate.mainsocial.MainSocialCallback
import com.dorbezo.videodownloader.widget.ExtendedEditText
import com.google.android.material.card.MaterialCardView

class BottomWidget @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

	/**
	 * Host callback, null until setListener; every use goes through ?., so events raised before
	 * then are dropped.
	 */
	private var listener: Callback? = null
	/**
	 * Kept so the open-tabs button can report PAGES through the same listener that the embedded
	 * NavigateWidget uses.
	 */
	private var navigateCallback: NavigateWidget.NavigateListener? = null
	/**
	 * Taps on a social item go straight to the host's onOpenSocial.
	 */
	private val adapterSocial = MainSocialAdapter(object : MainSocialCallback {
		override fun clickItem(social: Social) {
			listener?.onOpenSocial(social)
		}
	})
	/**
	 * Assigned in init() before setupSearch registers it, and the same instance is later removed
	 * and re-added by setTextSearchEditView.
	 */
	private lateinit var textWatcher: TextWatcher

	init {
		init()
	}

	/**
	 * Unregisters itself before acting, so it runs once per registration in
	 * setObserverWhichWillShowBottomBar.
	 */
	private val observer = ViewTreeObserver.OnGlobalLayoutListener {
		deleteListener()
		translationY = 0f
	}

	/**
	 * Removes the observer from the searchBar's tree, which is the tree it was added to.
	 */
	private fun deleteListener() {
		this@BottomWidget.findViewById<View>(R.id.searchBar)?.viewTreeObserver?.removeOnGlobalLayoutListener(observer)
	}

	/**
	 * Inflation must come first because every later findViewById depends on it, and textWatcher
	 * must exist before setupSearch adds it.
	 */
	private fun init() {
		LayoutInflater.from(context).inflate(R.layout.widget_bottom, this, true)

		this.findViewById<ImageButton>(R.id.actionSearch)!!.setOnClickListener { onActionSearch() }

		// The back key while editing brings back the open-tabs button in place of the search
		// action.
		this.findViewById<ExtendedEditText>(R.id.search)!!.setCallback(object : ExtendedEditText.Callback {
			override fun onKeyCodeBack() {
				setSearchActionOrTabsActionVisibility(false)
			}
		})

		textWatcher = object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
				//empty
			}

			// Every edit sends the full text to the host. For example, deleting the last character
			// gives "", which hides the clear button and shows the tabs button.
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				if (s != null) {
					listener?.onTextChanged(s.toString())
					if (s.isNotEmpty()) {
						this@BottomWidget.findViewById<ImageButton>(R.id.clear)!!.visibility = View.VISIBLE
						setSearchActionOrTabsActionVisibility(true)
					} else {
						this@BottomWidget.findViewById<ImageButton>(R.id.clear)!!.visibility = View.GONE
						setSearchActionOrTabsActionVisibility(false)
					}
				}
			}

			override fun afterTextChanged(s: Editable?) {
				// empty
			}
		}

		setupSearch()
		setupSocial()
	}

	/**
	 * Keeps the search action and the tabs button mutually exclusive: exactly one of them is
	 * visible after each call.
	 */
	private fun setSearchActionOrTabsActionVisibility(showSearchAction: Boolean) {
		if (showSearchAction) {
			this@BottomWidget.findViewById<MaterialCardView>(R.id.actionOpenTabs)!!.visibility = View.GONE
			this@BottomWidget.findViewById<ImageButton>(R.id.actionSearch)!!.visibility = View.VISIBLE
		} else {
			this@BottomWidget.findViewById<ImageButton>(R.id.actionSearch)!!.visibility = View.GONE
			this@BottomWidget.findViewById<MaterialCardView>(R.id.actionOpenTabs)!!.visibility = View.VISIBLE
		}
	}

	private fun setupSocial() {
		// Five columns per row.
		this.findViewById<RecyclerView>(R.id.mainSocialRecycler)!!.layoutManager = GridLayoutManager(context, 5)
		this.findViewById<RecyclerView>(R.id.mainSocialRecycler)!!.setHasFixedSize(true)
		this.findViewById<RecyclerView>(R.id.mainSocialRecycler)!!.adapter = adapterSocial
	}

	fun setOnNavigationItemSelectedListener(navigateWidgetListener: NavigateWidget.NavigateListener) {
		navigateCallback = navigateWidgetListener
		findViewById<NavigateWidget>(R.id.navigateWidget)!!.setListener(navigateWidgetListener)
	}

	/**
	 * A count of 100 or more shows the symbol_tabs string, while 42 shows "42". Zero and negative
	 * values are shown as plain numbers.
	 */
	fun setCountTabs(count: Int) {
		if (count > 99) {
			this.findViewById<TextView>(R.id.countText)!!.text = context.getString(R.string.symbol_tabs)
		} else {
			this.findViewById<TextView>(R.id.countText)!!.text = count.toString()
		}
	}

	// Resets the bar's vertical offset after the next layout pass.
	fun setObserverWhichWillShowBottomBar() {
		this.findViewById<LinearLayout>(R.id.searchBar)!!.viewTreeObserver.addOnGlobalLayoutListener(observer)
	}

	/**
	 * Arms the observer on every call, including null, which falls into else and changes nothing
	 * else.
	 */
	fun setNavigateStatus(navigateState: NavigateState?) {
		setObserverWhichWillShowBottomBar()
		// WEB shows only the search bar. NEW_TAB_OR_HISTORY adds the social grid. TABS hides the
		// whole widget. DOWNLOAD and OPTIONS keep the widget visible with neither bar.
		when (navigateState) {
			NavigateState.WEB -> {
				// Dropping focus triggers the focus listener, which hides the clear button.
				this.findViewById<ExtendedEditText>(R.id.search)!!.clearFocus()

				setSocialBarVisibility(false)
				setSearchBarVisibility(true)
				showBottomBar(true)

				this.findViewById<NavigateWidget>(R.id.navigateWidget)!!.setState(NavigateWidget.State.WEB)
			}
			NavigateState.NEW_TAB_OR_HISTORY -> {

				setSearchBarVisibility(true)
				setSocialBarVisibility(true)
				showBottomBar(true)

				this.findViewById<NavigateWidget>(R.id.navigateWidget)!!.setState(NavigateWidget.State.CREATE_TAB_OR_HISTORY)
			}
			NavigateState.TABS -> {

				setSearchBarVisibility(false)
				setSocialBarVisibility(false)
				showBottomBar(false)

				this.findViewById<NavigateWidget>(R.id.navigateWidget)!!.setState(NavigateWidget.State.PAGES)
			}
			NavigateState.DOWNLOAD -> {

				setSearchBarVisibility(false)
				setSocialBarVisibility(false)
				showBottomBar(true)

				this.findViewById<NavigateWidget>(R.id.navigateWidget)!!.setState(NavigateWidget.State.FOLDER)
			}
			NavigateState.OPTIONS -> {

				setSearchBarVisibility(false)
				setSocialBarVisibility(false)
				showBottomBar(true)

				this.findViewById<NavigateWidget>(R.id.navigateWidget)!!.setState(NavigateWidget.State.OPTIONS)
			}
			else -> {
			}
		}
	}

	/**
	 * Acts on this whole widget, not on a sub-bar.
	 */
	private fun showBottomBar(show: Boolean) {
		visibility = if (show) VISIBLE else GONE
	}

	private fun setEnabledFindVideo(enable: Boolean) {
		findViewById<NavigateWidget>(R.id.navigateWidget)!!.setEnabledFindVideoButton(enable)
	}

	/**
	 * Checks the current value first, so a visibility that is already right is not reassigned.
	 */
	fun setSearchBarVisibility(visible: Boolean) {
		if (visible) {
			if (this.findViewById<LinearLayout>(R.id.searchBar)!!.visibility != View.VISIBLE) {
				this.findViewById<LinearLayout>(R.id.searchBar)!!.visibility = View.VISIBLE
			}
		} else {
			if (this.findViewById<LinearLayout>(R.id.searchBar)!!.visibility != View.GONE) {
				this.findViewById<LinearLayout>(R.id.searchBar)!!.visibility = View.GONE
			}
		}
	}

	private fun setSocialBarVisibility(visible: Boolean) {
		if (visible) {
			if (this.findViewById<FrameLayout>(R.id.socialBar)!!.visibility != View.VISIBLE) {
				this.findViewById<FrameLayout>(R.id.socialBar)!!.visibility = View.VISIBLE
			}
		} else {
			if (this.findViewById<FrameLayout>(R.id.socialBar)!!.visibility != View.GONE) {
				this.findViewById<FrameLayout>(R.id.socialBar)!!.visibility = View.GONE
			}
		}
	}

	/**
	 * Hands the whole list to the adapter.
	 */
	fun setSocial(list: List<Social>) {
		adapterSocial.setAllSocial(list)
	}

	private fun setupSearch() {
		// Returns false, so the action is not consumed even after a search runs.
		this.findViewById<ExtendedEditText>(R.id.search)!!.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				onActionSearch()
			}
			false
		}
		this.findViewById<ExtendedEditText>(R.id.search)!!.addTextChangedListener(textWatcher)
		// The clear button shows only while the field has focus and its text is non-empty.
		this.findViewById<ExtendedEditText>(R.id.search)!!.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
			if (hasFocus) {
				if (this@BottomWidget.findViewById<ExtendedEditText>(R.id.search)!!.text.toString().isNotEmpty()) {
					this@BottomWidget.findViewById<ImageButton>(R.id.clear)!!.visibility = View.VISIBLE
				} else {
					this@BottomWidget.findViewById<ImageButton>(R.id.clear)!!.visibility = View.GONE
				}
			} else {
				this@BottomWidget.findViewById<ImageButton>(R.id.clear)!!.visibility = View.GONE
			}
		}
		// Setting "" passes through the watcher, so the host gets onTextChanged("") and the tabs
		// button returns.
		this.findViewById<ImageButton>(R.id.clear)!!.setOnClickListener {
			this@BottomWidget.findViewById<ExtendedEditText>(R.id.search)!!.setText("")
		}
		this.findViewById<MaterialCardView>(R.id.actionOpenTabs)!!.setOnClickListener {
			onActionOpenTabs()
		}
	}

	/**
	 * Hides the keyboard, then asks the navigation listener to switch to PAGES.
	 */
	private fun onActionOpenTabs() {
		listener?.hideKeyboard()
		navigateCallback?.onClickItem(NavigateWidget.State.PAGES)
	}

	private fun onActionSearch() {
		// The text is read before focus is cleared and is passed on even when empty.
		val search: String = this@BottomWidget.findViewById<ExtendedEditText>(R.id.search)?.text.toString()

		listener?.hideKeyboard()
		this@BottomWidget.findViewById<ExtendedEditText>(R.id.search).clearFocus()
		listener?.loadSearInWebView(search)

		setSearchActionOrTabsActionVisibility(false)
	}

	/**
	 * The watcher is detached during setText, so the host gets no onTextChanged for text set in
	 * code. Because the watcher is skipped, the clear button and the action buttons are then reset
	 * by hand.
	 */
	fun setTextSearchEditView(text: String) {
		this@BottomWidget.findViewById<ExtendedEditText>(R.id.search).removeTextChangedListener(textWatcher)
		this@BottomWidget.findViewById<ExtendedEditText>(R.id.search).setText(text)
		this@BottomWidget.findViewById<ExtendedEditText>(R.id.search).addTextChangedListener(textWatcher)

		this@BottomWidget.findViewById<ImageButton>(R.id.clear)!!.visibility = View.GONE

		setSearchActionOrTabsActionVisibility(false)
	}

	/**
	 * Passed unchanged to NavigateWidget, and null is accepted.
	 */
	fun setVideoFindButtonListener(onClickListener: OnClickListener?) {
		findViewById<NavigateWidget>(R.id.navigateWidget)!!.setVideoFindButtonListener(onClickListener)
	}

	fun setListener(callback: Callback) {
		this.listener = callback
	}

	/**
	 * Host-side actions that this widget triggers; each one is invoked only through the nullable
	 * listener.
	 */
	interface Callback {
		fun hideKeyboard()
		fun loadSearInWebView(searchText: String)
		fun onTextChanged(text: String)
		fun onOpenSocial(social: Social)
	}
}
