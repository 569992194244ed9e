/*
 * Timer task run every 20 ms on the Timer's own thread for a track started with no previous
 * player. It cancels the shared timer once the player field is null. Otherwise it posts a seek bar
 * update to the main looper, because views are changed only on the main thread.
 */
package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

class IdlePlaybackTimerTask(val clickListener: AnswerClickListener) : TimerTask() {
    override fun run() {
        if (clickListener.binding.adapter.activity.mediaPlayer == null)
            clickListener.binding.adapter.activity.timer?.cancel()
        else {
            // Seek bar progress is shown as a percentage of the track duration
            val handler = Handler(Looper.getMainLooper())
            handler.post(object : Runnable {
                override fun run() {
                    // The percentage is an integer and truncates: position 4500 ms of a 9000 ms
                    // duration gives 100*4500/9000 = 50. A null or non-positive duration becomes
                    // 1, so the divisor is never zero. If the player was cleared after the null
                    // check, position falls back to 0.
                    clickListener.binding.holder.audioSeekbar_answer.progress =
                        100 * (clickListener.binding.adapter.activity.mediaPlayer?.currentPosition
                            ?: 0) /
                                (clickListener.binding.adapter.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1)
                }
            })
        }
    }

}
