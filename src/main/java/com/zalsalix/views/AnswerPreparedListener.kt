/*
 * Starts the prepared player and records this row's fileUrl as playingFileUrl, so later clicks and
 * seeks recognise it. It sets the bar's max to 100 to match the percentage progress.
 */
package com.zalsalix.views

import android.media.MediaPlayer

class AnswerPreparedListener(val clickListener: AnswerClickListener) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
        clickListener.binding.adapter.activity.playingFileUrl = clickListener.fileUrl
        clickListener.binding.holder.audioSeekbar_answer.max = 100
        clickListener.binding.holder.play_pause_view_answer.change(false)
    }

}
