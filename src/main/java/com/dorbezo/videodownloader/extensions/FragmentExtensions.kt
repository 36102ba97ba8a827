/*
 * Fragment versions of the keyboard helpers. They get the InputMethodManager from the host
 * activity and hide it using the fragment's own view token.
 */
package com.dorbezo.videodownloader.extensions

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

fun Fragment.hideKeyboard() {
    try {
        // With no attached activity, null is cast to a non-null type and throws. The catch turns
        // that into a printed stack trace.
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Fragment.showKeyboard(view: View) {
    try {
        if (view.requestFocus()) {
            val imm =
                activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(
                InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
