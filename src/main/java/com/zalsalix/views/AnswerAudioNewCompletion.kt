/*
 * Same cleanup as AnswerAudioExistingCompletion, for a player created when none existed: cancels
 * the timer, releases the shared player and resets the answer play button and seek bar to the
 * start.
 */
package com.zalsalix.views

import android.media.MediaPlayer
import android.widget.SeekBar
import com.zalsalix.R
import com.ohoussein.playpause.PlayPauseView

class AnswerAudioNewCompletion(private val listener: AnswerAudioClickListener) : MediaPlayer.OnCompletionListener {

    override fun onCompletion(p0: MediaPlayer?) {
        listener.activity.timer?.cancel()
        listener.activity.timer = null

        listener.activity.mediaPlayer!!.stop()
        listener.activity.mediaPlayer!!.reset()
        listener.activity.mediaPlayer!!.release()
        listener.activity.mediaPlayer = null

        // change(true) sets the same icon state that pausing does.
        listener.activity.findViewById<PlayPauseView>(R.id.play_pause_view_answer).change(true)

        val seekBar : SeekBar = listener.activity.findViewById(R.id.audioSeekbar_answer)
        seekBar.progress = 0

    }
}
