/*
 * Prepared handler for a player created when none existed. Like AnswerPreparedListener, it starts
 * playback, stores fileUrl as playingFileUrl and sets the bar's max to 100 for percentage
 * progress.
 */
package com.zalsalix.views

import android.media.MediaPlayer

class IdleAnswerPreparedListener(val clickListener: AnswerClickListener) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
        clickListener.binding.adapter.activity.playingFileUrl = clickListener.fileUrl
        clickListener.binding.holder.audioSeekbar_answer.max = 100
        clickListener.binding.holder.play_pause_view_answer.change(false)
    }

}
