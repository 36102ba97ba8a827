/*
 * Shows a randomly chosen animal picture and a message image for an empty list, and slides both in
 * whenever the view becomes visible. The end of the animal's entry animation starts a timer loop
 * in which each task swaps the open-eyes and closed-eyes drawables and schedules the next task.
 * The timer is shared between the UI thread and the timer thread, and the attach state decides
 * whether a new task may be scheduled.
 */
package com.dorbezo.videodownloader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorbezo.videodownloader.R
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random

class EmptyListWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var closedEyes = false
    /**
     * Fixed at construction, so every blink swaps between the same animal's open-eyes and
     * closed-eyes drawables.
     */
    private val animal: Int
    private val animalClosedEyes: Int
    private var timer: Timer? = null
    private var attached = false

    private var listener: OnCallbackListener? = null

    interface OnCallbackListener {

    }

    init {
        // Any positive Int picks the cow, and zero or a negative value picks the cat, so each
        // animal is chosen about half the time.
        if (Random.nextInt() > 0) {
            animal = R.drawable.no_content_cow
            animalClosedEyes = R.drawable.no_content_cow_eyes
        } else {
            animal = R.drawable.ic_no_content_cat
            animalClosedEyes = R.drawable.ic_no_content_cat_eyes
        }
        init()
    }

    fun setListener(listener: OnCallbackListener) {
        this.listener = listener
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.widget_empty_list, this, true)
        findViewById<ImageView>(R.id.animalImage).setImageResource(animal)
    }

    /**
     * Each change to VISIBLE replays the entry animation, and it starts before the view itself is
     * shown.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == View.VISIBLE)
            startEnterAnimation()
        super.setVisibility(visibility)
    }

    private fun startEnterAnimation() {
        val from_bottom_animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_from_bottom)
        val from_top_animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_from_top)

        findViewById<ImageView>(R.id.animalImage).startAnimation(from_bottom_animation)
        findViewById<ImageView>(R.id.messageImage).startAnimation(from_top_animation)

        from_bottom_animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // Stops a blink loop left over from an earlier entry, so it does not swap images
                // during the new animation.
                if (timer != null)
                    timer!!.cancel()
            }

            override fun onAnimationEnd(animation: Animation?) {
                startBlinking(2000)
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        })
    }

    /**
     * Runs on the timer thread, so the image swap is posted to the view. With open eyes, it shows
     * the closed-eyes image and waits 500 ms. With closed eyes, it shows the open-eyes image and
     * waits 2000 ms.
     */
    private fun blinking() {
        if (closedEyes) {
            findViewById<ImageView>(R.id.animalImage).post {
                findViewById<ImageView>(R.id.animalImage).setImageResource(animal)
            }
            startBlinking(2000)
        } else {
            findViewById<ImageView>(R.id.animalImage).post {
                findViewById<ImageView>(R.id.animalImage).setImageResource(animalClosedEyes)
            }
            startBlinking(500)
        }
        closedEyes = !closedEyes

    }

    /**
     * Each call replaces the timer, so only one blink is ever pending. A detached widget blinks no
     * more: its timer is cancelled and none is started.
     */
    @Synchronized
    private fun startBlinking(time:Long) {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
        }
        // The cancel runs before this check, so a detach also ends any blink that was still
        // pending.
        if (!attached) return
        timer = Timer()
        timer!!.schedule(CustomTimerTask(), time)
    }

    /**
     * Replays the entry only if the widget is already visible. A hidden widget starts it later
     * through setVisibility.
     */
    fun startAnimationWhenEmpty() {
      if (this.visibility == View.VISIBLE)
            startEnterAnimation()
    }

    @Synchronized
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
    }

    @Synchronized
    override fun onDetachedFromWindow() {
        // Cleared under the same lock as startBlinking, so a timer task that runs after this
        // cannot schedule another.
        attached = false
        timer?.cancel()
        super.onDetachedFromWindow()
    }

    private inner class CustomTimerTask : TimerTask() {
        override fun run() {
            blinking()
        }
    }
}
