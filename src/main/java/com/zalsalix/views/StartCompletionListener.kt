/*
 * At the end of playback, stops the progress timer, then releases and clears the shared player so
 * the next tap takes the no-player branch, and resets the button and the seekbar to 0.
 */
package com.zalsalix.views

import android.media.MediaPlayer

internal class StartCompletionListener(private val listener: PlayClickListener) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        listener.binding.activity.timer?.cancel()
        listener.binding.activity.timer = null
        listener.binding.activity.mediaPlayer!!.apply {
            stop()
            reset()
            release()
        }
        listener.binding.activity.mediaPlayer = null
        listener.binding.holder.play_pause_view_question.change(true)
        listener.binding.holder.audioSeekbar_question.progress = 0
    }
}
