/*
 * Every 20 ms, while the shared player exists, posts an update of the answer seek bar to the main
 * thread as a percentage of playback.
 */
package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import com.zalsalix.R
import java.util.TimerTask

class AnswerAudioExistingTimer(private val listener: AnswerAudioClickListener) : TimerTask() {

    override fun run() {
        // Once the player is gone, stop the timer
        if (listener.activity.mediaPlayer == null) {
            this.listener.activity.timer?.cancel()
        } else {


            Handler(Looper.getMainLooper()).post {
                val seekBar = listener.activity.findViewById<SeekBar>(R.id.audioSeekbar_answer)
                val progress = (listener.activity.mediaPlayer?.currentPosition ?: 0) * 100
                // Runs on the main thread; position 1500 ms of a 6000 ms clip gives 150000 / 6000
                // = 25, and a duration of 0 divides by 1.
                seekBar.progress = progress / (listener.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1)
            }
        }
    }

}
