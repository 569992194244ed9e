/*
 * Lets the user drag the seekbar of the row whose fileUrl is playing. Progress refreshes stop
 * while the finger is down; on release the player seeks and a new SeekProgressTask timer resumes
 * the refresh.
 */
package com.zalsalix.views

import android.widget.SeekBar
import java.util.Timer

internal class SeekListener( val binding: QnAudioBinder,
    private val fileUrl: String) : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Only reacts when this row's path is the one playing.
        // Stopping the timer keeps it from overwriting the drag.
        if (binding.activity.playingFileUrl == fileUrl) {
            binding.activity.timer?.cancel()
            binding.activity.timer = null
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (binding.activity.playingFileUrl == fileUrl) {
            val progress = seekBar.progress
            // Progress is a percentage of duration, so 40 on a 90000 ms clip seeks to 90000 * 40 /
            // 100 = 36000 ms.
            binding.activity.mediaPlayer?.seekTo((binding.activity.mediaPlayer?.duration ?: 0) * progress / 100)
            binding.activity.timer?.cancel()
            binding.activity.timer = null
            binding.activity.timer = Timer().apply {
                scheduleAtFixedRate(SeekProgressTask(this@SeekListener), 0, 20)
            }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

    }

}
