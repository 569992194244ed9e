package com.zalsalix.views

import android.media.MediaPlayer
import android.widget.SeekBar
import com.zalsalix.R
import com.ohoussein.playpause.PlayPauseView

class AnswerQuestionPlayPrepared(private val listener: AnswerQuestionPlayListener) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // Starts once preparation completes, then records fileUrl so that later clicks on the
        // same path toggle pause.
        mp.start()
        listener.activity.playingFileUrl = listener.fileUrl
        val seekBar : SeekBar = listener.activity.findViewById(R.id.audioSeekbar_question)
        // The bar is scaled to percent to match the timer's integer calculation.
        seekBar.max = 100
        listener.activity.findViewById<PlayPauseView>(R.id.play_pause_view_question).change(false)
    }
}
