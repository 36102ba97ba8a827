/*
 * A floating action button that signals state by scale animation. activate tints it and runs a
 * single pulse, growing to 1.5x over 500 ms and then shrinking to 1.0x over 1000 ms. deactivate
 * tints it gray and shrinks it to 0 over 500 ms. initAnimation rebuilds all six animator fields
 * after each phase, so every start uses fresh objects and the fields are replaced rather than
 * reused.
 */
package com.dorbezo.videodownloader.feature.navigate.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.dorbezo.videodownloader.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FloatingWidget @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : FloatingActionButton(context, attrs, defStyleAttr) {

	/**
	 * These animator fields are overwritten by every initAnimation call, so any earlier reference
	 * to them goes stale.
	 */
	private var enteringAnimation: ObjectAnimator? = null
	private var enteringAnimation2: ObjectAnimator? = null
	private var enteringAnimationSet: AnimatorSet? = null
	private var reductionAnimation: ObjectAnimator? = null
	private var reductionAnimation2: ObjectAnimator? = null
	private var reductionAnimationSet: AnimatorSet? = null

	init {
		initAnimation()
	}

	private fun initAnimation() {
		// A single-value ofFloat animates from the current scale. After deactivate, the grow
		// therefore runs from 0 to 1.5.
		enteringAnimation = ObjectAnimator.ofFloat(this, "scaleX", 1.5f)
		enteringAnimation2 = ObjectAnimator.ofFloat(this, "scaleY", 1.5f)

		reductionAnimation = ObjectAnimator.ofFloat(this, "scaleX", 1.0f)
		reductionAnimation2 = ObjectAnimator.ofFloat(this, "scaleY", 1.0f)

		enteringAnimationSet = AnimatorSet()
		reductionAnimationSet = AnimatorSet()

		reductionAnimation?.duration = 1000L

		reductionAnimation2?.duration = 1000L

		reductionAnimationSet?.play(reductionAnimation)?.with(reductionAnimation2)

		// Only the X animator of each pair invalidates the parent on each frame.
		reductionAnimation?.addUpdateListener { (parent as View).invalidate() }

		enteringAnimation?.duration = 500L
		enteringAnimation2?.duration = 500L

		enteringAnimationSet?.play(enteringAnimation)?.with(enteringAnimation2)

		enteringAnimation?.addUpdateListener { (parent as View).invalidate() }

		enteringAnimationSet?.addListener(object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			// initAnimation replaces reductionAnimationSet before start, so the set started is the
			// new one, with its listener attached.
			override fun onAnimationEnd(animation: Animator?) {
				Log.d("AnimationInfo", "enteringAnimation.onAnimationEnd")
				initAnimation()
				reductionAnimationSet?.start()
			}

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
			}
		})

		reductionAnimationSet?.addListener(object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			override fun onAnimationEnd(animation: Animator?) {
				// This only rebuilds the animators, so the pulse does not repeat.
				initAnimation()
			}

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
			}
		})
	}

	fun activate() {
		backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_bg_find_video))
		// A pulse still running is dropped with its listeners, so it cannot start growing again
		// after a later deactivate.
		enteringAnimationSet?.removeAllListeners()
		reductionAnimationSet?.removeAllListeners()
		enteringAnimationSet?.cancel()
		reductionAnimationSet?.cancel()
		initAnimation()
		enteringAnimation()
	}

	fun deactivate() {
		backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.darkgray))
		fadeInAnimation()
	}

	private fun enteringAnimation() {
		Log.d("AnimationInfo", "enteringAnimation")
		enteringAnimationSet?.start()
	}

	private fun fadeInAnimation() {
		// Cancelling a running set also calls its onAnimationEnd, and those listeners rebuild the
		// fields. The later cancels therefore act on the fields as they stand at that point.
		enteringAnimationSet?.cancel()
		enteringAnimation?.cancel()
		enteringAnimation2?.cancel()
		reductionAnimation?.cancel()
		reductionAnimation2?.cancel()
		reductionAnimationSet?.cancel()

		initAnimation()

		Log.d("AnimationInfo", "fadeInAnimation")
		// The scale goes from its current value to 0, while the view's visibility stays unchanged.
		val fadeInAnimation = ObjectAnimator.ofFloat(this, "scaleX", 0.0f)
		val fadeInAnimation2 = ObjectAnimator.ofFloat(this, "scaleY", 0.0f)
		fadeInAnimation.duration = 500L
		fadeInAnimation2.duration = 500L
		// The set is local and never stored, so it is referenced only while it runs.
		val fadeInAnimationSet = AnimatorSet()
		fadeInAnimationSet.play(fadeInAnimation).with(fadeInAnimation2)
		fadeInAnimation.addUpdateListener { (parent as View).invalidate() }

		fadeInAnimationSet.addListener(object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			override fun onAnimationEnd(animation: Animator?) {
				initAnimation()
			}

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
			}
		})

		fadeInAnimationSet.start()

	}
}
