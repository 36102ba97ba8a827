package com.dorbezo.videodownloader.feature.browser.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

import androidx.core.view.NestedScrollingChild2
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

import kotlin.math.sign

/**
 * WebView that takes part in nested scrolling: its vertical drags are offered to the nested
 * scrolling parents (CustomSwipeRefreshLayout, CoordinatorLayout) before and after the page
 * scrolls itself, so pull to refresh and the bars can react.
 */
@SuppressLint("ViewConstructor")
class NestedWebView(context: Context?) : WebView(context!!), NestedScrollingChild2 {

    private val childHelper = NestedScrollingChildHelper(this)
    private val scrollOffset = IntArray(2)
    private val scrollConsumed = IntArray(2)
    private var lastMotionY = 0

    /**
     * Shift applied to every event of the current gesture: what the parents moved this view and
     * what they consumed, so the page scrolls only by the part of the drag left to it.
     */
    private var nestedOffsetY = 0

    init {
        isNestedScrollingEnabled = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0
        }
        val eventY = event.y.toInt()
        val shiftedEvent = MotionEvent.obtain(event)
        shiftedEvent.offsetLocation(0f, nestedOffsetY.toFloat())

        val result: Boolean
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                lastMotionY = eventY
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH)
                result = super.onTouchEvent(shiftedEvent)
            }
            MotionEvent.ACTION_MOVE -> {
                var deltaY = lastMotionY - eventY
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset, ViewCompat.TYPE_TOUCH)) {
                    deltaY -= scrollConsumed[1]
                    // The consumed part is hidden from the page now and for the rest of the
                    // gesture; the view's own move only matters for the following events.
                    shiftedEvent.offsetLocation(0f, scrollConsumed[1].toFloat())
                    nestedOffsetY += scrollConsumed[1] + scrollOffset[1]
                    lastMotionY = eventY - scrollOffset[1]
                } else {
                    lastMotionY = eventY
                }

                val oldScrollY = scrollY
                result = super.onTouchEvent(shiftedEvent)
                val scrolledY = scrollY - oldScrollY
                // The page may apply its scroll later; while it can still scroll that way the
                // drag counts as its own.
                val unconsumedY =
                    if (scrolledY == 0 && canScrollVertically(deltaY.sign)) 0 else deltaY - scrolledY

                if (dispatchNestedScroll(0, scrolledY, 0, unconsumedY, scrollOffset, ViewCompat.TYPE_TOUCH)) {
                    lastMotionY -= scrollOffset[1]
                    nestedOffsetY += scrollOffset[1]
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                result = super.onTouchEvent(shiftedEvent)
                stopNestedScroll(ViewCompat.TYPE_TOUCH)
            }
            else -> {
                result = super.onTouchEvent(shiftedEvent)
            }
        }
        shiftedEvent.recycle()
        return result
    }

    /*============NestedScrollingChild2===============*/

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean = childHelper.isNestedScrollingEnabled

    override fun startNestedScroll(axes: Int): Boolean = childHelper.startNestedScroll(axes)

    override fun startNestedScroll(axes: Int, type: Int): Boolean =
        childHelper.startNestedScroll(axes, type)

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll()
    }

    override fun stopNestedScroll(type: Int) {
        childHelper.stopNestedScroll(type)
    }

    override fun hasNestedScrollingParent(): Boolean = childHelper.hasNestedScrollingParent()

    override fun hasNestedScrollingParent(type: Int): Boolean =
        childHelper.hasNestedScrollingParent(type)

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ): Boolean = childHelper.dispatchNestedScroll(
        dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow
    )

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?,
        type: Int
    ): Boolean = childHelper.dispatchNestedScroll(
        dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type
    )

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?
    ): Boolean = childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?,
        type: Int
    ): Boolean = childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
        childHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
        childHelper.dispatchNestedPreFling(velocityX, velocityY)

    override fun onDetachedFromWindow() {
        childHelper.onDetachedFromWindow()
        super.onDetachedFromWindow()
    }
}
