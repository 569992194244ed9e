/*
 * Shows the bin and its cover only when their slide-in starts, after DeleteAnimationListener has
 * moved them to the starting offset. The other callbacks do nothing.
 */
package com.zalsalix.views

import android.animation.Animator
import android.view.View
import android.widget.ImageView
import com.zalsalix.R

class DeleteAnimationStartListener(private val listener: DeleteAnimationListener): Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        //show the dustbin and its cover
        listener.activity.findViewById<ImageView>(R.id.dustin).visibility = View.VISIBLE
        listener.activity.findViewById<ImageView>(R.id.dustin_cover).visibility = View.VISIBLE
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

}
