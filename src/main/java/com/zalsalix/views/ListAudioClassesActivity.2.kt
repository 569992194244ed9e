package com.zalsalix.views

import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.animation.Animator
import androidx.appcompat.app.AppCompatActivity
import com.zalsalix.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimerTask

class ListAudioClassesActivity : AppCompatActivity() {


    /**
     * Elapsed recording time in whole seconds, advanced once per timer tick.
     */
    private var audioTotalTime = 0
    private val timeFormatter = SimpleDateFormat("mm:ss", Locale.getDefault())

    private var handler: Handler? = null


    /**
     * Runs when the mic has shrunk back. It hides the mic, closes the bin and slides the bin out.
     */
    class OnAnimationEndListener: Animator.AnimatorListener{

        private val owner: DeleteListener;

        constructor(owner: DeleteListener){
            this.owner = owner;
        }
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {


            // The mic is hidden and its rotation reset, so it looks dropped into the bin and
            // starts upright next time.
            owner.activity.findViewById<ImageView>(R.id.imageViewMic).visibility = View.INVISIBLE
            owner.activity.findViewById<ImageView>(R.id.imageViewMic).rotation = 0f
            // Closes the lid that was opened to -120 degrees when the bin slid in.
            owner.activity.findViewById<ImageView>(R.id.dustin_cover).animate()
                .rotation(0f).setDuration(150L)
                .setStartDelay(50L).start()
            // Slide the trash bin and its cover back out to the left
            owner.activity.findViewById<ImageView>(R.id.dustin).animate()
                .translationX(-owner.activity.dp * 40)
                .setDuration(200L)
                .setStartDelay(250L)
                .setInterpolator(DecelerateInterpolator())
                .start()
            // The slide-out starts at 250 ms, after the lid has finished closing (50 ms delay plus
            // 150 ms). The submit button reappears only when this cover animation ends.
            owner.activity.findViewById<ImageView>(R.id.dustin_cover).animate().translationX(-owner.activity.dp * 40)
                .setDuration(200L)
                .setStartDelay(250L)
                .setInterpolator(DecelerateInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        owner.activity.findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE;
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }

                })
                .start()

        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {

        }
    }

    /**
     * Makes the bin and its cover visible as their slide-in begins. Until then they may stay
     * hidden at their off-screen offset.
     */
    class OnAnimationStartListener: Animator.AnimatorListener{

        private val owner: DeleteListener;

        constructor(owner: DeleteListener){
            this.owner = owner;
        }
        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {

        }

        override fun onAnimationCancel(animation: Animator) {


        }

        override fun onAnimationStart(animation: Animator) {
            owner.activity.findViewById<ImageView>(R.id.dustin).visibility = View.VISIBLE
            owner.activity.findViewById<ImageView>(R.id.dustin_cover).visibility = View.VISIBLE
        }

    }

    // Brings the trash bin in when deletion starts and drops the mic into it when it ends
    inner class DeleteListener: Animator.AnimatorListener{

        /**
         * Exposes the enclosing activity to the nested listeners, which have no outer reference of
         * their own.
         */
        val activity: ListAudioClassesActivity
            get() = this@ListAudioClassesActivity

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {




            // Returns the mic to its original offset and scale over 350 ms. The end listener then
            // hides it and removes the bin.
            findViewById<ImageView>(R.id.imageViewMic).animate()
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(350L)
                    .setInterpolator(LinearInterpolator())
                    .setListener(OnAnimationEndListener(this))
                    .start()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {


            // Both views are first placed 40 dp to the left so that animating translationX to 0
            // slides them in from off-screen. Without this they would appear in place if a
            // previous run had already reset them.
            findViewById<ImageView>(R.id.dustin).translationX = - this@ListAudioClassesActivity.dp* 40
            findViewById<ImageView>(R.id.dustin_cover).translationX = - this@ListAudioClassesActivity.dp* 40


            // The cover slides in with the bin while rotating open by 120 degrees.
            findViewById<ImageView>(R.id.dustin_cover).animate()
                    .translationX(0f)
                    .rotation(-120f)
                    .setDuration(350L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            findViewById<ImageView>(R.id.dustin).animate()
                .translationX(0f)
                .setDuration(350L)
                .setInterpolator(DecelerateInterpolator())
                .setListener(
                    OnAnimationStartListener(this)
                )
                .start()
        }

    }

    object AudioRationalAction : () -> Unit {
        override fun invoke() {

        }
    }

    object ReadStorageRationalAction : () -> Unit {
        override fun invoke() {
        }
    }

    object WriteStorageRationalAction : () -> Unit {
        override fun invoke() {

        }
    }

    object PermissionsResultAction : () -> Unit {
        override fun invoke() {
        }
    }

    object SnackbarClickListener : View.OnClickListener {
        override fun onClick(v: View?) {

        }
    }

    object DialogForSettingsAction : () -> Unit {
        override fun invoke() {

        }
    }

    // Updates the elapsed recording time once per tick on the UI thread
    class StartRecordTask: TimerTask{

        private val activity: ListAudioClassesActivity;
        constructor(activity: ListAudioClassesActivity) : super() {
            this.activity = activity;
        }
        override fun run() {
            // If handler is null, nothing is posted. That tick neither updates the text nor
            // advances audioTotalTime.
            activity.handler?.post(object : Runnable{
                override fun run() {
                    // The time is formatted before the counter is incremented, so the first tick
                    // shows 00:00 and each later tick shows one more second. For example, 75 is
                    // formatted from 75000 ms as minutes and seconds.
                    activity.findViewById<TextView>(R.id.textViewTime).text = activity.timeFormatter.format(Date(activity.audioTotalTime *1000L))

                    activity.audioTotalTime++;
                }
            })
        }

    }


}
