package com.zalsalix.views

import android.media.MediaPlayer

/**
 * When the player is prepared, starts it, records fileUrl as playingFileUrl for the click and seek
 * listeners to compare against, and sets the seekbar max to 100.
 */
internal class StartPreparedListener(private val listener: PlayClickListener) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.apply {
            start()
            listener.binding.activity.playingFileUrl = listener.fileUrl
            listener.binding.holder.audioSeekbar_question.max = 100
            listener.binding.holder.play_pause_view_question.change(false)
        }
    }
}
