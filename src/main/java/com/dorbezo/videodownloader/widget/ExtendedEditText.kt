package com.dorbezo.videodownloader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText that reports the back key it sees before the input method (the key that closes the
 * keyboard) to its Callback.
 */
class ExtendedEditText : AppCompatEditText {

    private var callback: Callback? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * Reported once per press, on the key's release; the key still goes on to the input method,
     * which closes the keyboard.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            callback?.onKeyCodeBack()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    interface Callback {
        fun onKeyCodeBack()
    }
}
