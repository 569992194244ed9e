package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

/**
 * Every tick cancels activity.timer if the player is null; otherwise it hands a seekbar update to
 * the main looper, since views can't be touched from the Timer thread.
 */
internal class SwitchProgressTask(private val listener: PlayClickListener) : TimerTask() {
    override fun run() {
        when (listener.binding.activity.mediaPlayer) {
            null -> {
                listener.binding.activity.timer?.cancel()
            }
            else -> {
                Handler(Looper.getMainLooper()).post {
                    // The value is a percentage: 45000 ms of 90000 gives 50, and a zero duration
                    // is divided as 1 instead.
                    listener.binding.holder.audioSeekbar_question.progress =
                        (listener.binding.activity.mediaPlayer?.currentPosition ?: 0) * 100 / (listener.binding.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1)
                }
            }
        }
    }
}
