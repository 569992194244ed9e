/*
 * Runs the last phase of the delete animation, once the microphone image has returned to its
 * normal position. It hides the microphone and resets its rotation, then swings the cover shut.
 * After a delay it slides both bin images left by the same offset they started from. When the
 * cover's slide ends, it shows the question text field and the submit button again. Every view is
 * looked up through the activity of the DeleteAnimationListener it is built with.
 */
package com.zalsalix.views

import android.animation.Animator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.zalsalix.R

/**
 * DeleteAnimationListener.onAnimationEnd creates this listener and attaches it to the microphone's
 * return animation; it uses only that listener's activity.
 */
class DeleteAnimationEndListener(private val listener: DeleteAnimationListener): Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        //hide the microphone, close the dustbin and slide it back out of the screen
        listener.activity.findViewById<ImageView>(R.id.imageViewMic).run { visibility = View.INVISIBLE; rotation = 0F }
        // The cover closes over 150 ms after a 50 ms delay, so it is shut by about 200 ms. The
        // slide-out below starts at 250 ms.
        listener.activity.findViewById<ImageView>(R.id.dustin_cover).animate()
                .rotation(0F)
                .setDuration(150)
                .setStartDelay(50)
                .start()
        // The bin and the cover use the same offset, duration, delay and interpolator, so they
        // move together. The offset of -dp * 40 is the same starting position that
        // DeleteAnimationListener.onAnimationStart sets.
        listener.activity.findViewById<ImageView>(R.id.dustin).animate()
                .translationX(-listener.activity.dp * 40)
                .setDuration(200)
                .setStartDelay(250)
                .setInterpolator(DecelerateInterpolator())
                .start()
        // This second animate() chain on the cover starts a translation with its own delay, while
        // the rotation started above is still running.
        listener.activity.findViewById<ImageView>(R.id.dustin_cover).animate()
                .translationX(-listener.activity.dp * 40)
                .setDuration(200)
                .setStartDelay(250)
                .setInterpolator(DecelerateInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }
                    override fun onAnimationRepeat(animation: Animator) {
                    }
                    // The text field and submit button come back only after the bin has left the
                    // screen; the cover's next animations run without this listener.
                    override fun onAnimationEnd(animation: Animator) {
                        listener.activity.findViewById<EditText>(R.id.qnEditText).visibility = View.VISIBLE
                        listener.activity.findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE
                        listener.activity.findViewById<ImageView>(R.id.dustin_cover).animate().setListener(null)
                    }
                    override fun onAnimationCancel(animation: Animator) {
                    }
                })
                .start()
    }

    override fun onAnimationCancel(animation: Animator) {
    }
}
