/*
 * Timer task that polls the player every 20 ms for a track that replaced another. It runs on the
 * Timer thread, cancels the shared timer once the player field is null, and otherwise hands the
 * seek bar update to the main looper.
 */
package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

class PlaybackTimerTask(val clickListener: AnswerClickListener) : TimerTask() {
    override fun run() {
        if (clickListener.binding.adapter.activity.mediaPlayer == null)
            clickListener.binding.adapter.activity.timer?.cancel()
        else {
            // Seek bar progress is shown as a percentage of the track duration
            val handler = Handler(Looper.getMainLooper())
            handler.post(object : Runnable {
                override fun run() {
                    // Example: position 3000 of 12000 ms gives 100*3000/12000 = 25. The
                    // coerceAtLeast(1) keeps the divisor positive when the duration is null, 0 or
                    // negative.
                    clickListener.binding.holder.audioSeekbar_answer.progress =
                        100 * (clickListener.binding.adapter.activity.mediaPlayer?.currentPosition
                            ?: 0) /
                                (clickListener.binding.adapter.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1)
                }
            })
        }
    }

}
