/*
 * Plays the delete animation for a question on views of QuestionAnswerActivity, acting as the
 * listener of another animator. When that animator starts, the dustin and dustin_cover views slide
 * in from 40 times activity.dp to the left while the cover rotates open. When it ends,
 * imageViewMic returns to rest and hides, the cover closes, and both views slide back out, after
 * which qnEditText and submitButton reappear. Every view is looked up by id on each call, so the
 * activity's layout holds all the state.
 */
package com.zalsalix.views

import android.animation.Animator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.zalsalix.R

class QuestionDeleteAnimationListener(private val activity: QuestionAnswerActivity) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        // Both views start offset so that the 350 ms slide to translationX 0 brings them into
        // place; activity.dp must already be set.
        activity.findViewById<ImageView>(R.id.dustin).translationX = -activity.dp * 40
        activity.findViewById<ImageView>(R.id.dustin_cover).translationX = -activity.dp * 40
        // The cover turns to -120 degrees over the same 350 ms as the base's slide, so the two
        // arrive together.
        activity.findViewById<ImageView>(R.id.dustin_cover).animate().translationX(0f).rotation(-120f).setDuration(350).setStartDelay(0).setInterpolator(
            DecelerateInterpolator()).start()
        // setStartDelay(0) is explicit because a ViewPropertyAnimator keeps its start delay for
        // later animations on the same view, here the 250 ms left from the slide-out below.
        activity.findViewById<ImageView>(R.id.dustin).animate().translationX(0f).setDuration(350).setStartDelay(0).setInterpolator(
            DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
                // Visibility is set when the slide actually begins, so the views appear already
                // offset rather than at their resting place.
                activity.findViewById<ImageView>(R.id.dustin).visibility = View.VISIBLE
                activity.findViewById<ImageView>(R.id.dustin_cover).visibility = View.VISIBLE
            }
        }).start()
    }

    override fun onAnimationEnd(animation: Animator) {
        // The mic goes back to translationY 0 and scale 1 linearly over 350 ms, and the rest of
        // the sequence waits for this to finish.
        activity.findViewById<ImageView>(R.id.imageViewMic).animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(
            350).setInterpolator(LinearInterpolator()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                activity.findViewById<ImageView>(R.id.imageViewMic).visibility = View.INVISIBLE
                // Resetting the rotation after hiding means the next time the mic is shown it
                // starts unrotated.
                activity.findViewById<ImageView>(R.id.imageViewMic).rotation = 0f
                // The cover closes between 50 and 200 ms, before both views slide out between 250
                // and 450 ms.
                activity.findViewById<ImageView>(R.id.dustin_cover).animate().rotation(0f).setDuration(150).setStartDelay(
                    50).start()
                activity.findViewById<ImageView>(R.id.dustin).animate().translationX(-activity.dp * 40).setDuration(
                    200).setStartDelay(250).setInterpolator(DecelerateInterpolator()).start()
                activity.findViewById<ImageView>(R.id.dustin_cover).animate().translationX(
                    -activity.dp * 40).setDuration(200).setStartDelay(250).setInterpolator(
                    DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    // The question box and submit button come back only after the bin has fully
                    // left the screen; the cover's next animations run without this listener.
                    override fun onAnimationEnd(animation: Animator) {
                        activity.findViewById<EditText>(R.id.qnEditText).visibility = View.VISIBLE
                        activity.findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE
                        activity.findViewById<ImageView>(R.id.dustin_cover).animate().setListener(null)
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }
                }).start()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        }).start()
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
