package com.zalsalix.views

import android.media.MediaPlayer
import android.widget.SeekBar
import com.zalsalix.R
import com.ohoussein.playpause.PlayPauseView

class AnswerAudioNewPrepared(private val listener: AnswerAudioClickListener) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // Starting playback and recording fileUrl are done together here, so playingFileUrl
        // refers to this fileUrl only after it plays.
        mp.start()
        listener.activity.playingFileUrl = listener.fileUrl
        val seekBar : SeekBar = listener.activity.findViewById(R.id.audioSeekbar_answer)
        seekBar.max = 100
        listener.activity.findViewById<PlayPauseView>(R.id.play_pause_view_answer).change(false)
    }
}
