/*
 * Wires one list row's answer audio controls to the activity's single shared MediaPlayer and
 * Timer. invoke builds the local file path, then installs a seek listener and a play/pause click
 * listener, and both compare that path with the activity's playingFileUrl. Starting a different
 * row's file releases the current player, creates one for this path and starts a fixed-rate timer
 * whose ticks post seek bar updates to the main thread. Completion cancels the timer, releases the
 * player and sets it to null, which the timer checks on each tick. Binding ends by clicking play
 * once.
 */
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

/**
 * Binds one row's answer audio. All rows share one player, timer and playingFileUrl on the
 * activity, so only the row whose path equals playingFileUrl reacts to seeking.
 */
internal class AnswerBindAction(
    private val adapter: QuestionAnswerActivity.QnListAdapter,
    private val position: Int,
    private val holder: QuestionAnswerActivity.QnListAdapter.ViewHolder
) : () -> Unit {
    override fun invoke() {
        // Local copy of the answer audio, named after the last segment of its URL
        val audiofileUrl = buildString {
            append(adapter.activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath)
            append(File.separator)
            append("audio")
            append(File.separator)
            // The file name is the text after the last slash: "x/y/a1.mp3" gives "a1.mp3". A URL
            // with no slash is used whole, and one ending in a slash gives an empty name.
            append(adapter.activity.qnAnswerList[position].ans_url.split("/").last())
        }

        holder.audioSeekbar_answer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Cancelling the timer while the thumb is dragged keeps the 20 ms ticks from
            // overwriting the user's position. A drag on any other row leaves the shared timer
            // running.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (adapter.activity.playingFileUrl == audiofileUrl) {
                    adapter.activity.timer?.cancel()
                    adapter.activity.timer = null
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (adapter.activity.playingFileUrl == audiofileUrl) {
                    // Progress is a percent because onPrepared sets max to 100, so progress 40 on
                    // a 50000 ms file seeks to 20000 ms. With a null player the seek call does
                    // nothing.
                    val progress = seekBar.progress
                    adapter.activity.mediaPlayer?.seekTo((adapter.activity.mediaPlayer?.duration ?: 0) * progress / 100)
                    adapter.activity.timer?.cancel()
                    adapter.activity.timer = null

                    // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule
                    // tasks again.
                    adapter.activity.timer = Timer()
                    // The task starts at once and repeats every 20 ms, so the seek bar follows
                    // playback about 50 times a second.
                    adapter.activity.timer?.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            // Once completion has set the shared player to null, the ticking stops
                            // by cancelling whichever timer the activity holds at that moment.
                            if (adapter.activity.mediaPlayer == null) {
                                adapter.activity.timer?.cancel()
                            } else {
                                // TimerTask runs on the timer's background thread, so each tick
                                // posts the view update to the main looper. The player is read
                                // again when the Runnable runs, which may be after it was cleared.
                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        // Progress as percent: 12500 ms of 50000 ms gives 25. A
                                        // null or 0 duration counts as 1, so division by zero can't
                                        // occur.
                                        holder.audioSeekbar_answer.progress = ((adapter.activity.mediaPlayer?.currentPosition ?: 0) * 100 / (adapter.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1))
                                    }
                                })
                            }
                        }
                    }, 0, 20)
                }
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }
        })

        holder.play_pause_view_answer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // There are three cases: the shared player holds this row's file, it holds another
                // file, or no player exists yet.
                if (adapter.activity.mediaPlayer != null) {
                    if (adapter.activity.playingFileUrl == audiofileUrl) {
                        // Toggles play and pause on the same player. change(true) goes with a
                        // pause and change(false) with a start, as in the other branches.
                        if (adapter.activity.mediaPlayer!!.isPlaying) {
                            adapter.activity.mediaPlayer!!.pause()
                            holder.play_pause_view_answer.change(true)
                        } else {
                            adapter.activity.mediaPlayer!!.start()
                            holder.play_pause_view_answer.change(false)
                        }
                    } else {
                        // Another row's file is loaded, so that player is stopped, reset and
                        // released before the field is cleared, which frees the old player before
                        // a new one takes its place.
                        adapter.activity.mediaPlayer!!.stop()
                        adapter.activity.mediaPlayer!!.reset()
                        adapter.activity.mediaPlayer!!.release()
                        adapter.activity.mediaPlayer = null
                        try {
                            // MediaPlayer.create returns null when the file can't be opened, which
                            // leaves the field null; the ?. calls below then do nothing.
                            adapter.activity.mediaPlayer = MediaPlayer.create(
                                adapter.activity,
                                Uri.parse(audiofileUrl)
                            )
                            adapter.activity.mediaPlayer?.setOnPreparedListener(object :
                                MediaPlayer.OnPreparedListener {
                                override fun onPrepared(player: MediaPlayer) {
                                    player.start()
                                    // playingFileUrl is set only once playback starts, so seek
                                    // events before preparation are ignored for this row.
                                    adapter.activity.playingFileUrl = audiofileUrl
                                    holder.audioSeekbar_answer.max = 100
                                    holder.play_pause_view_answer.change(false)
                                }
                            })
                            adapter.activity.mediaPlayer?.setOnCompletionListener(object :
                                MediaPlayer.OnCompletionListener {
                                // Shuts the timer down first, then frees the player so that the
                                // next click takes the no-player branch. It also puts the button
                                // and the seek bar back to the start.
                                override fun onCompletion(player: MediaPlayer) {
                                    adapter.activity.timer?.cancel()
                                    adapter.activity.timer = null
                                    adapter.activity.mediaPlayer!!.stop()
                                    adapter.activity.mediaPlayer!!.reset()
                                    adapter.activity.mediaPlayer!!.release()
                                    adapter.activity.mediaPlayer = null
                                    holder.play_pause_view_answer.change(true)
                                    holder.audioSeekbar_answer.progress = 0
                                }
                            })

                            // Stops the other row's timer before this row's replaces it.
                            adapter.activity.timer?.cancel()
                            adapter.activity.timer = Timer()
                            adapter.activity.timer?.scheduleAtFixedRate(object : TimerTask() {
                                override fun run() {
                                    if (adapter.activity.mediaPlayer == null) {
                                        adapter.activity.timer?.cancel()
                                    } else {
                                        Handler(Looper.getMainLooper()).post(object : Runnable {
                                            override fun run() {
                                                holder.audioSeekbar_answer.progress = ((adapter.activity.mediaPlayer?.currentPosition ?: 0) * 100 / (adapter.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1))
                                            }
                                        })
                                    }
                                }
                            }, 0, 20)
                        } catch (e: FileNotFoundException) {
                            // Failures are only logged. The field may then be null and the button
                            // keeps its current state.
                            e.printStackTrace()
                        }
                    }
                } else {
                    // No player exists yet, so the setup repeats the branch above without a
                    // release step.
                    try {
                        adapter.activity.mediaPlayer = MediaPlayer.create(
                            adapter.activity,
                            Uri.parse(audiofileUrl)
                        )
                        adapter.activity.mediaPlayer?.setOnPreparedListener(object :
                            MediaPlayer.OnPreparedListener {
                            override fun onPrepared(player: MediaPlayer) {
                                player.start()
                                adapter.activity.playingFileUrl = audiofileUrl
                                holder.audioSeekbar_answer.max = 100
                                holder.play_pause_view_answer.change(false)
                            }
                        })
                        adapter.activity.mediaPlayer?.setOnCompletionListener(object :
                            MediaPlayer.OnCompletionListener {
                            override fun onCompletion(player: MediaPlayer) {
                                adapter.activity.timer?.cancel()
                                adapter.activity.timer = null
                                adapter.activity.mediaPlayer!!.stop()
                                adapter.activity.mediaPlayer!!.reset()
                                adapter.activity.mediaPlayer!!.release()
                                adapter.activity.mediaPlayer = null
                                holder.play_pause_view_answer.change(true)
                                holder.audioSeekbar_answer.progress = 0
                            }
                        })

                        adapter.activity.timer = Timer()
                        adapter.activity.timer?.scheduleAtFixedRate(object : TimerTask() {
                            override fun run() {
                                if (adapter.activity.mediaPlayer == null) {
                                    adapter.activity.timer?.cancel()
                                } else {
                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                        override fun run() {
                                            holder.audioSeekbar_answer.progress = ((adapter.activity.mediaPlayer?.currentPosition ?: 0) * 100 / (adapter.activity.mediaPlayer?.duration ?: 1).coerceAtLeast(1))
                                        }
                                    })
                                }
                            }
                        }, 0, 20)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        })

        // Binding clicks the button once. This starts the row's answer audio, or pauses or resumes
        // it when its file is the one already loaded.
        holder.play_pause_view_answer.performClick()
    }
}
