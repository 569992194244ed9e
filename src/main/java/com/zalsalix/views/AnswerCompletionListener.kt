/*
 * Runs when an answer track ends. It cancels the seek bar timer, then stops, resets and releases
 * the shared player and clears the field, so the next click takes the null-player branch. Last, it
 * resets this row's button and sets its bar to 0.
 */
package com.zalsalix.views

import android.media.MediaPlayer

class AnswerCompletionListener(val clickListener: AnswerClickListener) : MediaPlayer.OnCompletionListener {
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
