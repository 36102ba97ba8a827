package com.dorbezo.videodownloader.feature.navigate.behavior

import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager

import com.dorbezo.videodownloader.feature.NavigateBaseFragment
import com.dorbezo.videodownloader.feature.navigate.widget.BottomWidget
import com.google.android.material.appbar.AppBarLayout

/**
 * Behavior of baseContainer in activity_navigate. It keeps the screens shown there between the
 * bars: the container is laid out under the AppBarLayout and follows it (AppBarLayout's scrolling
 * view behavior), and its bottom padding is the visible height of the BottomWidget, so the last
 * rows of a list are not hidden behind the bar. Vertical scrolls of the fragment shown in the
 * container are reported to onScrollStateChanged, once per change of direction.
 */
class BaseContainerBehavior(
    private val fragmentManager: FragmentManager,
    private val onScrollStateChanged: (ScrollState) -> Unit
) : AppBarLayout.ScrollingViewBehavior() {

    enum class ScrollState {
        /** The content moves down: the user drags towards the top of the list. */
        SCROLL_UP,
        /** The content moves up: the user drags towards the end of the list. */
        SCROLL_DOWN
    }

    private var lastScrollState: ScrollState? = null

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean =
        dependency is BottomWidget || super.layoutDependsOn(parent, child, dependency)

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        if (dependency is BottomWidget) {
            return updateBottomPadding(child, dependency)
        }
        return super.onDependentViewChanged(parent, child, dependency)
    }

    /**
     * The padding is also set before each measure, because a BottomWidget that is GONE (the tabs
     * screen) gets no pre-draw dependency callback.
     */
    override fun onMeasureChild(
        parent: CoordinatorLayout,
        child: View,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int
    ): Boolean {
        parent.getDependencies(child).forEach { dependency ->
            if (dependency is BottomWidget) updateBottomPadding(child, dependency)
        }
        return super.onMeasureChild(
            parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed
        )
    }

    /**
     * Visible height of the bar: 0 when it is not shown, less when it is moved down by its
     * translation. Returns whether the padding changed.
     */
    private fun updateBottomPadding(child: View, bottomWidget: BottomWidget): Boolean {
        val bottomInset = if (bottomWidget.visibility == View.VISIBLE) {
            (bottomWidget.height - bottomWidget.translationY.toInt()).coerceIn(0, bottomWidget.height)
        } else {
            0
        }
        if (child.paddingBottom == bottomInset) return false
        child.setPadding(child.paddingLeft, child.paddingTop, child.paddingRight, bottomInset)
        return true
    }

    /**
     * Only vertical scrolls of a navigation screen (a NavigateBaseFragment) shown in this
     * container are followed.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        val isVertical = (axes and ViewCompat.SCROLL_AXIS_VERTICAL) != 0
        return isVertical && child.visibility == View.VISIBLE &&
                fragmentManager.findFragmentById(child.id) is NavigateBaseFragment
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        val dy = dyConsumed + dyUnconsumed
        val state = when {
            dy > 0 -> ScrollState.SCROLL_DOWN
            dy < 0 -> ScrollState.SCROLL_UP
            else -> return
        }
        if (state != lastScrollState) {
            lastScrollState = state
            onScrollStateChanged(state)
        }
    }
}
