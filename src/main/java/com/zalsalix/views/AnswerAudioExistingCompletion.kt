/*
 * Ends playback of an answer clip started by a replacing click: stops the progress timer, frees
 * the activity's shared player and returns the answer controls to idle.
 */
package com.zalsalix.views

import android.media.MediaPlayer
import android.widget.SeekBar
import com.zalsalix.R
import com.ohoussein.playpause.PlayPauseView

class AnswerAudioExistingCompletion(private val listener: AnswerAudioClickListener) : MediaPlayer.OnCompletionListener {

    override fun onCompletion(p0: MediaPlayer?) {
        listener.activity.timer?.cancel()
        listener.activity.timer = null

        // A null mediaPlayer is what the progress timers check before cancelling themselves.
        listener.activity.mediaPlayer!!.stop()
        listener.activity.mediaPlayer!!.reset()
        listener.activity.mediaPlayer!!.release()
        listener.activity.mediaPlayer = null

        listener.activity.findViewById<PlayPauseView>(R.id.play_pause_view_answer).change(true)

        val seekBar : SeekBar = listener.activity.findViewById(R.id.audioSeekbar_answer)
        seekBar.progress = 0

    }
}
