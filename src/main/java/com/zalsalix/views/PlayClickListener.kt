/*
 * Handles a tap on a row's play button by driving the single MediaPlayer and Timer kept on
 * binding.activity. With no player, it creates one for fileUrl and wires the Start listeners and
 * progress task. With a player on the same fileUrl, it toggles pause and resume. With a player on
 * a different fileUrl, it releases the old player and wires the Switch listeners instead. The
 * prepared listener records playingFileUrl, and a timer task refreshes the seekbar every 20 ms.
 */
package com.zalsalix.views

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import java.io.FileNotFoundException
import java.util.Timer

internal class PlayClickListener(val binding: QnAudioBinder, val fileUrl: String) : View.OnClickListener {
    override fun onClick(view: View) {
        when {
            binding.activity.mediaPlayer != null -> {
                when {
                    // The same path as the playing one means toggle pause or resume, not reload.
                    binding.activity.playingFileUrl == fileUrl -> when {
                        binding.activity.mediaPlayer!!.isPlaying -> {
                            binding.activity.mediaPlayer!!.pause()
                            // change(true) on pause and change(false) on resume match the states
                            // that the completion and prepared listeners set.
                            binding.holder.play_pause_view_question.change(true)
                        }
                        else -> {
                            binding.activity.mediaPlayer!!.start()
                            binding.holder.play_pause_view_question.change(false)
                        }
                    }
                    else -> {
                        // The previous file's player is stopped, reset and released before the
                        // field is cleared, so it is not kept alive while the new file loads.
                        binding.activity.mediaPlayer!!.apply {
                            stop()
                            reset()
                            release()
                        }
                        binding.activity.mediaPlayer = null
                        try {
                            // MediaPlayer.create returns null on failure, hence the safe calls
                            // after it. playingFileUrl changes only once the player is prepared.
                            binding.activity.mediaPlayer = MediaPlayer.create(binding.activity, Uri.parse(fileUrl))
                            binding.activity.mediaPlayer?.setOnPreparedListener(SwitchPreparedListener(this))
                            binding.activity.mediaPlayer?.setOnCompletionListener(SwitchCompletionListener(this))
                            // The old timer is cancelled, so only the new one runs.
                            binding.activity.timer?.cancel()
                            // The task has no initial delay and a 20 ms period, and each tick
                            // reads position and duration from whatever player the activity holds
                            // at that moment.
                            binding.activity.timer = Timer().apply { scheduleAtFixedRate(SwitchProgressTask(this@PlayClickListener), 0, 20) }
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            else -> {
                // With no player, a fresh one is created; if create returns null, the listeners
                // are skipped and the progress task sees a null player and cancels the activity
                // timer.
                try {
                    binding.activity.mediaPlayer = MediaPlayer.create(binding.activity, Uri.parse(fileUrl))
                    binding.activity.mediaPlayer?.setOnPreparedListener(StartPreparedListener(this))
                    binding.activity.mediaPlayer?.setOnCompletionListener(StartCompletionListener(this))
                    binding.activity.timer = Timer().apply { scheduleAtFixedRate(StartProgressTask(this@PlayClickListener), 0, 20) }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
