/*
 * Keeps the answer audio seek bar and the activity's shared MediaPlayer in step while the user
 * drags the bar. Both touch callbacks act only when the activity's playingFileUrl equals this
 * listener's fileUrl. Touch start cancels the activity's progress timer so it stops moving the
 * bar. Touch end seeks the player and starts a new timer that refreshes the bar every 20 ms.
 */
package com.zalsalix.views

import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import com.zalsalix.R
import java.util.Timer
import java.util.TimerTask

class LoadAudioAnswerSeekListener(private val activity: AnswerQuestionActivity, private val fileUrl:String): SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // It only matches when this fileUrl is the one playing.
        if (activity.playingFileUrl == fileUrl) {
            activity.timer?.cancel()
            activity.timer = null
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (activity.playingFileUrl == fileUrl) {
            val progress = seekBar.progress
            activity.mediaPlayer?.run {
                val lengthPlayer = activity.mediaPlayer?.duration ?: 0
                // Treats the progress as a percent of the duration. For example, a progress of 30
                // on a 200000 ms clip seeks to 60000 ms.
                seekTo(lengthPlayer * progress / 100)
            }
            activity.timer?.cancel()
            activity.timer = null
            activity.timer = Timer()
            activity.timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    val media = activity.mediaPlayer
                    // stop when there is no MediaPlayer
                    if (media == null) {
                        activity.timer?.cancel()
                        return
                    }
                    // Post Current Position of MediaPlayer to SeekBar
                    Handler(Looper.getMainLooper()).post { updateSeekBar() }
                }

                fun updateSeekBar() {
                    val media = activity.mediaPlayer
                    // A missing player gives 0 / 1, which is 0; a duration of 0 also divides by 1.
                    activity.findViewById<SeekBar>(R.id.audioSeekbar_answer).progress = ((media?.currentPosition ?: 0) * 100) / (media?.duration ?: 1).coerceAtLeast(1)
                }
            }, 0, 20)
        }
    }
}
