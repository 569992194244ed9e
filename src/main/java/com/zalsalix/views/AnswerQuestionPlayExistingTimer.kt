package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import com.zalsalix.R
import java.util.TimerTask

class AnswerQuestionPlayExistingTimer(private val listener: AnswerQuestionPlayListener) : TimerTask() {

    /**
     * Polls every tick, and only the posted block reads the player on the main thread.
     */
    override fun run() {
        // Once the player is gone, stop the timer
        if (listener.activity.mediaPlayer == null) {
            // The null check runs on the timer thread. The posted block reads the player later,
            // when it may already be released and nulled.
            this.listener.activity.timer?.cancel()
        } else {


            Handler(Looper.getMainLooper()).post {
                val seekBar = listener.activity.findViewById<SeekBar>(R.id.audioSeekbar_question)
                // The player is read again inside the post, and the ?: fallbacks cover it having
                // become null since the check.
                val progress = (listener.activity.mediaPlayer?.currentPosition ?: 0) * 100
                // A missing player or a duration of 0 divides by 1.
                seekBar.progress = progress / (listener.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1)
            }
        }
    }

}
