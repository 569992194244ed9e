/*
 * Timer task scheduled after a seek: every 20 ms, while the shared player exists, posts an update
 * of the question seek bar to the main thread.
 */
package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import com.zalsalix.R
import java.util.TimerTask

class AnswerQuestionSeekTimer(private val listener: AnswerQuestionSeekListener) : TimerTask() {

    override fun run() {
        // Once the player is gone, stop the timer
        if (listener.activity.mediaPlayer == null) {
            this.listener.activity.timer?.cancel()
        } else {


            Handler(Looper.getMainLooper()).post {
                val seekBar = listener.activity.findViewById<SeekBar>(R.id.audioSeekbar_question)
                val progress = (listener.activity.mediaPlayer?.currentPosition ?: 0) * 100
                // Same 0–100 scaling as the other timers; a duration of 0 divides by 1.
                seekBar.progress = progress / (listener.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1)
            }
        }
    }

}
