/*
 * Completion handler attached when the track was started with no previous player. It does the same
 * teardown as AnswerCompletionListener: it cancels the timer, stops, resets and releases the
 * player, nulls the field, and resets the row's button and bar to 0.
 */
package com.zalsalix.views

import android.media.MediaPlayer

class IdleAnswerCompletionListener(val clickListener: AnswerClickListener) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        clickListener.binding.adapter.activity.timer?.cancel()
        clickListener.binding.adapter.activity.timer = null
        clickListener.binding.adapter.activity.mediaPlayer!!.stop()
        clickListener.binding.adapter.activity.mediaPlayer!!.reset()
        clickListener.binding.adapter.activity.mediaPlayer!!.release()
        clickListener.binding.adapter.activity.mediaPlayer = null
        clickListener.binding.holder.play_pause_view_answer.change(true)
        clickListener.binding.holder.audioSeekbar_answer.progress = 0
    }

}
