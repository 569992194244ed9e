/*
 * Timer task started after a seek. Every 20 ms on the Timer thread, it cancels the shared timer
 * once the player field is null. Otherwise it posts to the main looper an update that sets the
 * answer seek bar to the player's position as a percentage of its duration.
 */
package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

class SeekProgressTimerTask(val seekListener: QnSeekListener) : TimerTask() {
    override fun run() {
        if (seekListener.binding.adapter.activity.mediaPlayer == null)
            seekListener.binding.adapter.activity.timer?.cancel()
        else {
            // Seek bar progress is shown as a percentage of the track duration
            val handler = Handler(Looper.getMainLooper())
            handler.post(object : Runnable {
                override fun run() {
                    // Example: position 1000 of 4000 ms sets progress 25. The duration falls back
                    // to 1 when it is null or below 1, which keeps the divisor positive.
                    seekListener.binding.holder.audioSeekbar_answer.progress =
                        100 * (seekListener.binding.adapter.activity.mediaPlayer?.currentPosition
                            ?: 0) /
                                (seekListener.binding.adapter.activity.mediaPlayer?.duration
                                    ?: 1).coerceAtLeast(1)
                }
            })
        }
    }

}
