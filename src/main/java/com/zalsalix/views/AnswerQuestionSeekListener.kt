/*
 * Lets a drag on the question seek bar move the shared player, only while this fileUrl is the one
 * playing; other drags do nothing.
 */
package com.zalsalix.views

import android.widget.SeekBar
import java.util.Timer

class AnswerQuestionSeekListener(val activity: AnswerQuestionActivity, val fileUrl: String) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

    }

    /**
     * Pauses bar updates during the drag so the timer does not move the thumb.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (activity.playingFileUrl == fileUrl) {
            activity.timer?.cancel()
            activity.timer = null
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (activity.playingFileUrl == fileUrl) {
            val progress = seekBar.progress
            if (activity.mediaPlayer != null) {
                // The bar runs 0–100: progress 25 of a 6000 ms clip seeks to 1500 ms.
                activity.mediaPlayer?.seekTo((activity.mediaPlayer?.duration ?: 0) * progress / 100)
            }

            activity.timer?.cancel()
            activity.timer = null
            val timer = Timer()
            timer.scheduleAtFixedRate(AnswerQuestionSeekTimer(this), 0, 20)
            activity.timer = timer
        }
    }

}
