/*
 * Plays, pauses or swaps the audio of an answer row using one MediaPlayer, one Timer and the
 * playingFileUrl field, all kept on the adapter's activity, so only one track is loaded at a time.
 * A click on the row whose fileUrl matches playingFileUrl toggles the loaded player. A click on
 * any other row releases that player and creates a new one for fileUrl. Each new player gets
 * prepared and completion listeners, and then a Timer polls it every 20 ms to move the seek bar.
 */
package com.zalsalix.views

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import java.io.FileNotFoundException
import java.util.Timer

class AnswerClickListener(val binding: AnswerAudioSetup, val fileUrl: String) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // A null player means nothing is loaded, so the else branch builds a player from scratch
        // with the Idle listener and timer task variants.
        if (binding.adapter.activity.mediaPlayer != null) {
            // The same path: this row is resuming or pausing its own track.
            if (binding.adapter.activity.playingFileUrl == fileUrl) {
                if (binding.adapter.activity.mediaPlayer!!.isPlaying) {
                    binding.adapter.activity.mediaPlayer!!.pause()
                    binding.holder.play_pause_view_answer.change(true)
                } else {
                    binding.adapter.activity.mediaPlayer!!.start()
                    binding.holder.play_pause_view_answer.change(false)
                }
            } else {
                // Another answer is loaded: release it before playing this one
                binding.adapter.activity.mediaPlayer!!.stop()
                // Reset and release free the old player, and the field is cleared before create.
                // If create throws, the old timer is not cancelled here, but its task sees the
                // null player and cancels itself.
                binding.adapter.activity.mediaPlayer!!.reset()
                binding.adapter.activity.mediaPlayer!!.release()
                binding.adapter.activity.mediaPlayer = null
                try {
                    binding.adapter.activity.mediaPlayer = MediaPlayer.create(
                        binding.adapter.activity,
                        Uri.parse(fileUrl)
                    )
                    binding.adapter.activity.mediaPlayer?.setOnPreparedListener(
                        AnswerPreparedListener(
                            this
                        )
                    )
                    binding.adapter.activity.mediaPlayer?.setOnCompletionListener(
                        AnswerCompletionListener(
                            this
                        )
                    )
                    // The other answer's timer is stopped; this one updates the bar every 20 ms.
                    binding.adapter.activity.timer?.cancel()
                    binding.adapter.activity.timer = Timer().apply {
                        // A delay of 0 makes the first seek bar update run at once. If create
                        // returned null, the ?. calls above did nothing and this task cancels the
                        // timer on its first run.
                        scheduleAtFixedRate(PlaybackTimerTask(this@AnswerClickListener), 0L, 20L)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        } else {

            try {
                binding.adapter.activity.mediaPlayer =
                    MediaPlayer.create(binding.adapter.activity, Uri.parse(fileUrl))
                binding.adapter.activity.mediaPlayer?.setOnPreparedListener(
                    IdleAnswerPreparedListener(
                        this
                    )
                )
                binding.adapter.activity.mediaPlayer?.setOnCompletionListener(
                    IdleAnswerCompletionListener(
                        this
                    )
                )
                binding.adapter.activity.timer = Timer().apply {
                    scheduleAtFixedRate(IdlePlaybackTimerTask(this@AnswerClickListener), 0L, 20L)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }

}
