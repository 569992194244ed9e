/*
 * Lets the user drag the seek bar to move the shared player, but only when fileUrl equals
 * playingFileUrl, so dragging the bar of a row that isn't playing does nothing. Touch start stops
 * the progress timer so it won't move the thumb under the finger. Touch release seeks and starts a
 * fresh 20 ms timer.
 */
package com.zalsalix.views

import android.widget.SeekBar
import java.util.Timer

class QnSeekListener(val binding: AnswerAudioSetup, val fileUrl: String) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Only the listener holding the path of the playing track reacts.
        if (binding.adapter.activity.playingFileUrl == fileUrl) {
            binding.adapter.activity.timer?.cancel()
            binding.adapter.activity.timer = null
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (binding.adapter.activity.playingFileUrl == fileUrl) {
            // The bar holds a percentage: progress 25 on an 8000 ms track seeks to 25*8000/100 =
            // 2000 ms. With no duration, the target is 0.
            binding.adapter.activity.mediaPlayer?.seekTo(seekBar.progress * (binding.adapter.activity.mediaPlayer?.duration?: 0) / 100)
            // Any timer is cancelled again before the new one is stored, so the replaced timer
            // doesn't keep running alongside the new one.
            binding.adapter.activity.timer?.cancel()
            binding.adapter.activity.timer = null
            binding.adapter.activity.timer = Timer().apply {
                scheduleAtFixedRate(SeekProgressTimerTask(this@QnSeekListener), 0L, 20L)
            }
        }
    }
}
