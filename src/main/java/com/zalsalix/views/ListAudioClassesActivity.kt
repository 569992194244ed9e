package com.zalsalix.views

import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import java.io.File
import java.io.FileNotFoundException
import java.util.Timer
import java.util.TimerTask

class ListAudioClassesActivity {
    inner class AudioClassListAdapter {

        /**
         * Wires one list row to the shared player, timer and playingposition; running it also
         * triggers a click, so setup starts playback for that row.
         */
        inner class AudioSetup(val position: Int, val holder: ViewHolder): () -> Unit {
            override fun invoke() {
                // Only the last segment of the stored filename is used, so "a/b/c.mp3" maps to the
                // local file audio/c.mp3 under the app files dir.
                val fileUrl = "${getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio${File.separator}${audioClassList[position].filename.split("/").last()}"

                holder.audioSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        // Identity comparison: only the exact string instance stored for this row
                        // by its prepared listener matches, so other rows never stop the shared
                        // timer.
                        if (playingposition === fileUrl) {
                            // Stops the refresh while dragging so the timer does not overwrite the
                            // thumb position.
                            timer?.cancel()
                            timer = null
                        }
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        if (playingposition === fileUrl) {
                            val progress = seekBar.progress
                            // Progress is a percentage of duration: 40 on a 150000 ms clip seeks
                            // to 60000 ms.
                            mediaPlayer?.seekTo((mediaPlayer?.duration ?: 0) * progress / 100)
                            timer?.cancel()
                            timer = null
                            // Refresh the seek bar from the player position every 20 ms
                            timer = Timer().apply {
                                scheduleAtFixedRate(object : TimerTask() {
                                    override fun run() {
                                        // Cancels itself once the player has been released by
                                        // completion or a row switch.
                                        if (mediaPlayer == null) {
                                            timer?.cancel()
                                        } else {
                                            Handler(Looper.getMainLooper()).post {
                                                // Integer percentage: 30000 ms of 120000 ms gives
                                                // 25; the null fallback of 1 only avoids division by
                                                // zero.
                                                holder.audioSeekbar.progress = ((mediaPlayer?.currentPosition ?: 0) * 100) / (mediaPlayer?.duration
                                                        ?: 1)
                                            }
                                        }
                                    }
                                }, 0, 20)
                            }
                        }
                    }
                })

                holder.playPauseView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (mediaPlayer != null) {
                            // Same row: toggle. change(true) appears to show the play state,
                            // change(false) the pause state.
                            if (playingposition === fileUrl) {
                                if (mediaPlayer!!.isPlaying) {
                                    mediaPlayer!!.pause()
                                    holder.playPauseView.change(true)
                                } else {
                                    mediaPlayer!!.start()
                                    holder.playPauseView.change(false)
                                }
                            } else {
                                // Another row was playing: release its player and stop its timer
                                // before creating one for this row.
                                mediaPlayer!!.stop()
                                mediaPlayer!!.reset()
                                mediaPlayer!!.release()
                                mediaPlayer = null
                                timer?.cancel()
                                timer = null
                                try {
                                    // create returns null if the file cannot be prepared, and the
                                    // safe calls below then do nothing.
                                    mediaPlayer = MediaPlayer.create(this@ListAudioClassesActivity, Uri.parse(fileUrl))
                                    mediaPlayer?.setOnPreparedListener { mediaPlayer ->
                                        mediaPlayer.start()
                                        // playingposition is set only once prepared, so seek and
                                        // toggle ignore this row until then.
                                        playingposition = fileUrl
                                        holder.audioSeekbar.setMax(100)
                                        holder.playPauseView.change(false)
                                    }
                                    // After completion the player is released and nulled, so the
                                    // next click takes the create branch.
                                    mediaPlayer?.setOnCompletionListener {
                                        timer?.cancel()
                                        timer = null
                                        mediaPlayer!!.stop()
                                        mediaPlayer!!.reset()
                                        mediaPlayer!!.release()
                                        mediaPlayer = null
                                        holder.playPauseView.change(true)
                                        holder.audioSeekbar.progress = 0
                                    }

                                    // Started right away, not in the prepared listener; ticks
                                    // before playback only show the current position.
                                    timer = Timer().apply {
                                        scheduleAtFixedRate(object : TimerTask() {
                                            override fun run() {
                                                if (mediaPlayer == null) {
                                                    timer?.cancel()
                                                } else {
                                                    Handler(Looper.getMainLooper()).post {
                                                        holder.audioSeekbar.progress = ((mediaPlayer?.currentPosition
                                                                ?: 0) * 100) / (mediaPlayer?.duration
                                                                ?: 1)
                                                    }
                                                }
                                            }
                                        }, 0, 20)
                                    }
                                } catch (exception: FileNotFoundException) {
                                    exception.printStackTrace()
                                }

                            }
                        } else {
                            // No player yet: same creation path as the row switch, without
                            // releasing anything first.
                            try {
                                mediaPlayer = MediaPlayer.create(this@ListAudioClassesActivity, Uri.parse(fileUrl))
                                mediaPlayer?.setOnPreparedListener { mediaPlayer ->
                                    mediaPlayer.start()
                                    playingposition = fileUrl
                                    holder.audioSeekbar.setMax(100)
                                    holder.playPauseView.change(false)
                                }
                                mediaPlayer?.setOnCompletionListener {
                                    timer?.cancel()
                                    timer = null
                                    mediaPlayer!!.stop()
                                    mediaPlayer!!.reset()
                                    mediaPlayer!!.release()
                                    mediaPlayer = null
                                    holder.playPauseView.change(true)
                                    holder.audioSeekbar.progress = 0
                                }

                                timer = Timer().apply {
                                    scheduleAtFixedRate(object : TimerTask() {
                                        override fun run() {
                                            if (mediaPlayer == null) {
                                                timer?.cancel()
                                            } else {
                                                Handler(Looper.getMainLooper()).post {
                                                    holder.audioSeekbar.progress = ((mediaPlayer?.currentPosition
                                                            ?: 0) * 100) / (mediaPlayer?.duration
                                                            ?: 1)
                                                }
                                            }
                                        }
                                    }, 0, 20)
                                }
                            } catch (exception: FileNotFoundException) {
                                exception.printStackTrace()
                            }

                        }
                    }
                })
                // Runs the listener right away, so setting up a row starts or toggles its audio.
                holder.playPauseView.performClick()
            }
        }
    }
}
