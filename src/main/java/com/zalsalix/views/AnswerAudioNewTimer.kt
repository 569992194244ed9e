/*
 * Timer task for a newly created answer player: every 20 ms it posts to the main thread an update
 * of the answer seek bar, scaled to 0–100.
 */
package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import com.zalsalix.R
import java.util.TimerTask

class AnswerAudioNewTimer(private val listener: AnswerAudioClickListener) : TimerTask() {

    override fun run() {
        // Once the player is gone, stop the timer
        if (listener.activity.mediaPlayer == null) {
            this.listener.activity.timer?.cancel()
        } else {


            Handler(Looper.getMainLooper()).post {
                val seekBar = listener.activity.findViewById<SeekBar>(R.id.audioSeekbar_answer)
                val progress = (listener.activity.mediaPlayer?.currentPosition ?: 0) * 100
                // Integer percentage, e.g. 3000 ms of 12000 ms gives 25.
                seekBar.progress = progress / (listener.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1)
            }
        }

    }

}
