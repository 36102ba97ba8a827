/*
 * Activity helpers that hide or show the soft keyboard and show a rating dialog whose submitted
 * feedback opens an email app. Errors in the keyboard helpers are only printed, never rethrown.
 */
package com.dorbezo.videodownloader.extensions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.util.ratingdialog.RatingDialog

fun Activity.hideKeyboard() {
    try {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the token of the focused view, and currentFocus may be null when nothing has focus.
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Activity.showKeyboard(view: View) {
    try {
        if (view.requestFocus()) {
            val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // Runs only if the view accepted focus. toggleSoftInput toggles the keyboard rather
            // than only showing it, so a keyboard that is already up may be hidden.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Activity.showRatingDialog() {
    val builder = RatingDialog.Builder(this)
    builder.threshold(3.0f)
    builder.onRatingBarFormSubmit { feedback ->
        val intent = Intent(Intent.ACTION_SENDTO)
        // Builds a mailto URI with the subject and the feedback text URI-encoded. For example,
        // feedback "a b" becomes body=a%20b.
        intent.data = Uri.parse(
            "mailto:" + getString(R.string.feedback_email) + "?subject=" + Uri.encode("Feedback") + "&body=" + Uri.encode(feedback)
        )
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // If no app handles ACTION_SENDTO, startActivity throws, and the user sees a short
            // toast instead.
            getString(R.string.no_email_app).toastShort()
        }
    }

    builder.build().show()
}
