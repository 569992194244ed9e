package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import com.zalsalix.R
import java.util.TimerTask

class AnswerQuestionPlayNewTimer(private val listener: AnswerQuestionPlayListener) : TimerTask() {

    /**
     * Identical to AnswerQuestionPlayExistingTimer. Both update the question seek bar from the one
     * shared player.
     */
    override fun run() {
        // Once the player is gone, stop the timer
        if (listener.activity.mediaPlayer == null) {
            // Cancelling from inside run lets the current run finish and schedules no further
            // runs.
            this.listener.activity.timer?.cancel()
        } else {


            Handler(Looper.getMainLooper()).post {
                val seekBar = listener.activity.findViewById<SeekBar>(R.id.audioSeekbar_question)
                // The position is multiplied by 100 before dividing so that integer division
                // yields a percentage. Positions above 21474836 ms overflow Int.
                val progress = (listener.activity.mediaPlayer?.currentPosition ?: 0) * 100
                // Example: 9000 ms of 12000 ms gives 900000 / 12000 = 75.
                seekBar.progress = progress / (listener.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1)
            }
        }
    }

}
