package com.dorbezo.videodownloader.util.ratingdialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar

import androidx.appcompat.app.AppCompatDialog

import com.dorbezo.videodownloader.R

/**
 * Asks for a star rating. A rating under the threshold turns the dialog into a feedback form whose
 * text goes to the builder's callback; a rating at or above it opens the app's store page.
 */
class RatingDialog private constructor(
    context: Context,
    private val threshold: Float,
    private val onFormSubmit: ((String) -> Unit)?
) : AppCompatDialog(context) {

    companion object {
        private const val MARKET_URL = "market://details?id="
        private const val STORE_WEB_URL = "https://play.google.com/store/apps/details?id="
    }

    class Builder(private val context: Context) {
        // Ratings under this many stars ask for feedback instead of a store review.
        private var threshold = 3.0f
        private var onFormSubmit: ((String) -> Unit)? = null

        fun threshold(threshold: Float): Builder {
            this.threshold = threshold
            return this
        }

        /**
         * Called with the trimmed, non-empty feedback text when the form is sent.
         */
        fun onRatingBarFormSubmit(onFormSubmit: (String) -> Unit): Builder {
            this.onFormSubmit = onFormSubmit
            return this
        }

        fun build(): RatingDialog = RatingDialog(context, threshold, onFormSubmit)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_rating)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<Button>(R.id.ratingNotNow)?.setOnClickListener { dismiss() }
        findViewById<Button>(R.id.feedbackCancel)?.setOnClickListener { dismiss() }
        findViewById<Button>(R.id.feedbackSubmit)?.setOnClickListener { submitFeedback() }

        // Any change counts, also one set in code; 0 stars is no choice yet.
        findViewById<RatingBar>(R.id.ratingBar)?.setOnRatingBarChangeListener { _, rating, _ ->
            if (rating <= 0f) return@setOnRatingBarChangeListener
            if (rating < threshold) {
                showFeedbackForm()
            } else {
                openStorePage()
                dismiss()
            }
        }
    }

    private fun showFeedbackForm() {
        findViewById<View>(R.id.ratingPart)?.visibility = View.GONE
        findViewById<View>(R.id.feedbackPart)?.visibility = View.VISIBLE
    }

    /**
     * Empty text keeps the form open with an error on the field.
     */
    private fun submitFeedback() {
        val editText = findViewById<EditText>(R.id.feedbackText) ?: return
        val feedback = editText.text?.toString()?.trim().orEmpty()
        if (feedback.isEmpty()) {
            editText.error = context.getString(R.string.rating_dialog_feedback_empty)
            return
        }
        onFormSubmit?.invoke(feedback)
        dismiss()
    }

    /**
     * The store app first, the store's web page when no app takes the market link.
     */
    private fun openStorePage() {
        val packageName = context.packageName
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName)))
        } catch (e: ActivityNotFoundException) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName)))
            } catch (webError: ActivityNotFoundException) {
                webError.printStackTrace()
            }
        }
    }
}
