/*
 * Toggles playback of the clip at fileUrl using the MediaPlayer, timer and playingFileUrl fields
 * kept on AnswerQuestionActivity, so every listener sharing those fields controls the same player.
 * A tap on the clip already loaded pauses or resumes it, and a tap on another clip releases the
 * old player and builds a new one. With no player at all, a new one is built. Each new player gets
 * a completion listener that cancels the timer, releases the player and resets the question play
 * icon and seekbar. A Timer task is also scheduled every 20 ms for the loaded clip.
 */
package com.zalsalix.views

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.SeekBar
import com.zalsalix.R
import com.ohoussein.playpause.PlayPauseView
import java.io.FileNotFoundException
import java.util.Timer

class AnswerQuestionPlayListener(val activity: AnswerQuestionActivity, val fileUrl: String) : View.OnClickListener {

    override fun onClick(view: View) {

        // A null player means nothing is loaded, either at the start or after a clip completed, so
        // the else branch builds a fresh one.
        if (activity.mediaPlayer != null) {
            // The path stored as playingFileUrl equal to this one counts as the same clip.
            if (activity.playingFileUrl == fileUrl) {
                // A pause is paired with change(true) and a start with change(false). The
                // completion listener also uses change(true).
                if (activity.mediaPlayer!!.isPlaying) {
                    activity.mediaPlayer!!.pause()
                    activity.findViewById<PlayPauseView>(R.id.play_pause_view_question).change(true)
                } else {
                    activity.mediaPlayer!!.start()
                    activity.findViewById<PlayPauseView>(R.id.play_pause_view_question).change(false)
                }
            } else {
                // The old player is stopped, reset and released before its field is nulled. A
                // released player can't be reused, so a new one is created for the new clip.
                activity.mediaPlayer!!.stop()
                activity.mediaPlayer!!.reset()
                activity.mediaPlayer!!.release()
                activity.mediaPlayer = null
                try {
                    // MediaPlayer.create returns null when the source can't be opened, which is
                    // why each listener is attached only after a null check.
                    activity.mediaPlayer = MediaPlayer.create(activity, Uri.parse(fileUrl))
                    if (activity.mediaPlayer != null)
                        activity.mediaPlayer!!.setOnPreparedListener { activity.playingFileUrl = fileUrl }
                        if (activity.mediaPlayer != null) {
                            // The timer is cancelled and cleared before the player is released and
                            // nulled. The next tap then takes the no-player branch and builds a
                            // new one.
                            activity.mediaPlayer!!.setOnCompletionListener {
                                if (activity.timer != null) {
                                    activity.timer!!.cancel()
                                }
                                activity.timer = null
                                activity.mediaPlayer!!.stop()
                                activity.mediaPlayer!!.reset()
                                activity.mediaPlayer!!.release()
                                activity.mediaPlayer = null
                                activity.findViewById<PlayPauseView>(R.id.play_pause_view_question).change(true)
                                val audioSeekbar = activity.findViewById<SeekBar>(R.id.audioSeekbar_question)
                                audioSeekbar.progress = 0
                            }
                        }
                    activity.timer?.cancel()
                    val timer = Timer()
                    // With a delay of 0 and a period of 20, the task runs at once and then about
                    // 50 times a second on the Timer's own thread until cancel is called.
                    timer.scheduleAtFixedRate(AnswerQuestionPlayExistingTimer(this), 0, 20)
                    activity.timer = timer
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        } else {
            try {
                activity.mediaPlayer = MediaPlayer.create(activity, Uri.parse(fileUrl))
                if (activity.mediaPlayer != null)
                    activity.mediaPlayer!!.setOnPreparedListener { mp ->
                        mp.start()
                        // playingFileUrl is set only inside the prepared listener, and a later tap
                        // with the same fileUrl is then matched by the same-clip check.
                        activity.playingFileUrl = fileUrl
                        val audioSeekbar = activity.findViewById<SeekBar>(R.id.audioSeekbar_question)
                        // The seekbar range is fixed at 0 to 100 here, and the completion listener
                        // returns its progress to 0.
                        audioSeekbar.max = 100
                        activity.findViewById<PlayPauseView>(R.id.play_pause_view_question).change(false)
                    }
                if (activity.mediaPlayer != null) {
                    activity.mediaPlayer!!.setOnCompletionListener {
                        if (activity.timer != null) {
                            activity.timer!!.cancel()
                        }
                        activity.timer = null
                        activity.mediaPlayer!!.stop()
                        activity.mediaPlayer!!.reset()
                        activity.mediaPlayer!!.release()
                        activity.mediaPlayer = null
                        activity.findViewById<PlayPauseView>(R.id.play_pause_view_question).change(true)
                        val audioSeekbar = activity.findViewById<SeekBar>(R.id.audioSeekbar_question)
                        audioSeekbar.progress = 0
                    }
                }
                val timer = Timer()
                // The new timer is stored on the activity so the completion listener, or a switch
                // to another clip, can cancel it.
                timer.scheduleAtFixedRate(AnswerQuestionPlayNewTimer(this), 0, 20)
                activity.timer = timer
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }
    }
}
