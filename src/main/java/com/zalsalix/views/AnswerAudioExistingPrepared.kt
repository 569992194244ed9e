package com.zalsalix.views

import android.media.MediaPlayer
import android.widget.SeekBar
import com.zalsalix.R
import com.ohoussein.playpause.PlayPauseView

class AnswerAudioExistingPrepared(private val listener: AnswerAudioClickListener) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // playingFileUrl is set only once the player is prepared, so a click made before then
        // goes through the replace branch again.
        mp.start()
        listener.activity.playingFileUrl = listener.fileUrl
        val seekBar : SeekBar = listener.activity.findViewById(R.id.audioSeekbar_answer)
        // A range of 0 to 100 matches the percent that the timer writes.
        seekBar.max = 100
        listener.activity.findViewById<PlayPauseView>(R.id.play_pause_view_answer).change(false)
    }
}
