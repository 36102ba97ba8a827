/*
 * Base fragment that shares one activity-scoped NavigateViewModel, pushes its title to the
 * toolbar, and sends a synthetic ACTION_UP touch to its nested view each time the view model's
 * navigate state changes. Subclasses supply the nested view and the title. Navigate state is
 * observed only when returnTitle gives a non-null title in onCreate.
 */
package com.dorbezo.videodownloader.feature

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorbezo.videodownloader.extensions.log
import com.dorbezo.videodownloader.feature.navigate.NavigateViewModel

abstract class NavigateBaseFragment : Fragment() {

    protected lateinit var navigateViewModel: NavigateViewModel

    abstract fun returnNestedView(): View?

    abstract fun returnTitle(): String?

    override fun onAttach(context: Context) {
        super.onAttach(context)

        log("onAttach", "TAG_FIXED")
    }

    override fun onDetach() {
        super.onDetach()

        log("onDetach", "TAG_FIXED")
    }

    override fun onDestroy() {
        super.onDestroy()

        log("onDestroy", "TAG_FIXED")
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        log("onCreate", "TAG_FIXED")

        // Makes onCreateOptionsMenu run for this fragment, which is where the view model's
        // onAttachFragment is called.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        //One activity multiple fragments pattern - shared ViewModel scoped to the activity
        navigateViewModel = activity?.let {
            ViewModelProviders.of(it).get(NavigateViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // Without a title the navigate state is not observed
        navigateViewModel.setTitleToolbar(returnTitle() ?: return)

        // Observed with the fragment as lifecycle owner, so updates stop once the fragment is
        // destroyed.
        navigateViewModel.getNavigateStateLiveData().observe(this, Observer {
            actionUp()
        })
    }

    fun actionUp() {
        // The event has zero times and coordinates and goes straight to onTouchEvent, with no
        // matching ACTION_DOWN; nothing happens when there is no nested view.
        returnNestedView()?.onTouchEvent(
            MotionEvent.obtain(
                /* downTime = */ 0,
                /* eventTime = */ 0,
                /* action = */ MotionEvent.ACTION_UP,
                /* x = */ 0F,
                /* y = */ 0F,
                /* metaState = */ 0
            )
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        navigateViewModel.onAttachFragment()
    }

    open fun visibilityFocus() {
        // Skips the toolbar update when this is called before onCreate has set the view model.
        if (::navigateViewModel.isInitialized) {
            returnTitle()?.let {
                navigateViewModel.setTitleToolbar(it)
            }
        }
    }
}
