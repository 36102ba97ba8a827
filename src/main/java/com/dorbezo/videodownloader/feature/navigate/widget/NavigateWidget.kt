/*
 * A bottom navigation bar that inflates its own layout, tints the item for the current State as
 * active and every other item as disabled, and reports taps to one listener. A tap only passes its
 * State to the listener. The highlight moves only when setState is called, so the owner decides
 * which item ends up active. It also holds a separate find-video button whose background depends
 * on whether a click listener is attached.
 */
package com.dorbezo.videodownloader.feature.navigate.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.extensions.paintOver
import kotlinx.android.synthetic.main.widget_navigate.view.*

class NavigateWidget : FrameLayout {

    private var listener: NavigateListener? = null
    // Starts on CREATE_TAB_OR_HISTORY, so createTab is highlighted as soon as init runs update.
    private var currentState: State = State.CREATE_TAB_OR_HISTORY
    // Both colours are resolved once at construction and reused by every repaint.
    private val colorActiveItem = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorBottomNavigateItemActive))
    private val colorDisableItem = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorBottomNavigateItemDisabled))


    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    // The two shorter constructors chain into this one, so init runs exactly once per instance.
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }


    fun setListener(listener: NavigateListener) {
        this.listener = listener
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.widget_navigate, this, true)
        // Painting happens before any listener exists, so the initial highlight does not depend on
        // setListener.
        update()
        createTab.setOnClickListener {
            // The listener is read at tap time, so taps made before setListener are silently
            // dropped.
            listener?.onClickItem(State.CREATE_TAB_OR_HISTORY)
        }
        web.setOnClickListener {
            listener?.onClickItem(State.WEB)
        }
        folder.setOnClickListener {
            listener?.onClickItem(State.FOLDER)
        }
        options.setOnClickListener {
            listener?.onClickItem(State.OPTIONS)
        }
    }

    fun setState(state: State) {
        Log.d("NightModeInfo", "setState in NavigateWidget: $state")
        currentState = state
        update()
    }

    // Every item is reset to disabled first, so at most one item is active afterwards. PAGES
    // re-tints nothing, leaving all four items disabled.
    private fun update() {
        disableAllItem()
        Log.d("NightModeInfo", "update: $currentState")
        when(currentState) {
            State.CREATE_TAB_OR_HISTORY -> createTab.paintOver(colorActiveItem)
            State.PAGES -> {}
            State.WEB -> web.paintOver(colorActiveItem)
            State.FOLDER -> folder.paintOver(colorActiveItem)
            State.OPTIONS -> options.paintOver(colorActiveItem)
        }
    }

    private fun disableAllItem() {
        createTab.paintOver(colorDisableItem)
        web.paintOver(colorDisableItem)
        folder.paintOver(colorDisableItem)
        options.paintOver(colorDisableItem)
    }



    // A null listener both clears the click handler and switches to the not-find background. A
    // non-null one gets the stateful background, whose look then follows
    // setEnabledFindVideoButton.
    fun setVideoFindButtonListener(onClickListener: View.OnClickListener?) {
        viewFindVideo.setOnClickListener(onClickListener)
        if (onClickListener != null){
            viewFindVideo.setBackgroundResource(R.drawable.bg_find_video_with_state_enabled)
        } else {
            viewFindVideo.setBackgroundResource(R.drawable.bg_not_find_video)
        }
    }

    // Only the enabled flag changes; the click handler and background resource stay as last set.
    fun setEnabledFindVideoButton(enable: Boolean) {
        viewFindVideo.isEnabled = enable
    }





    interface NavigateListener {
        fun onClickItem(state: State)
    }

    enum class State {
        CREATE_TAB_OR_HISTORY,
        PAGES,
        WEB,
        FOLDER,
        OPTIONS
    }
}
