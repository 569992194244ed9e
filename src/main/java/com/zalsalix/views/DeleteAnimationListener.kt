/*
 * Drives the delete animation around whatever animation it is attached to. When that animation
 * starts, it places the bin and its cover at -dp * 40 and slides them in, opening the cover to
 * -120 degrees. When it ends, it returns the microphone image to its normal position and scale and
 * passes control to DeleteAnimationEndListener. DeleteAnimationStartListener makes the bin visible
 * as its slide begins.
 */
package com.zalsalix.views

import android.animation.Animator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.zalsalix.R

class DeleteAnimationListener(val activity: AnswerQuestionActivity): Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        // Setting the offset directly first means each run starts from the same spot. This is also
        // where DeleteAnimationEndListener leaves the images.
        activity.findViewById<ImageView>(R.id.dustin).translationX = -activity.dp * 40
        activity.findViewById<ImageView>(R.id.dustin_cover).translationX = -activity.dp * 40
        //Animate and position dustin and dustin_cover
        activity.findViewById<ImageView>(R.id.dustin_cover).animate()
                .translationX(0F)
                .rotation(-120F)
                .setDuration(350)
                .setStartDelay(0)
                .setInterpolator(DecelerateInterpolator())
                .start()
        activity.findViewById<ImageView>(R.id.dustin).animate()
                .translationX(0F)
                .setDuration(350)
                .setStartDelay(0)
                .setInterpolator(DecelerateInterpolator())
                .setListener(DeleteAnimationStartListener(this))
                .start()
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Brings the microphone back to zero vertical offset and full scale on both axes.
        // DeleteAnimationEndListener then runs the cleanup when this animation ends.
        activity.findViewById<ImageView>(R.id.imageViewMic).animate()
                .translationY(0F)
                .scaleX(1F)
                .scaleY(1F)
                .setDuration(350)
                .setInterpolator(LinearInterpolator())
                .setListener(DeleteAnimationEndListener(this))
                .start()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

}
