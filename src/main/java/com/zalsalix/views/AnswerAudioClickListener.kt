package com.zalsalix.views

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import com.zalsalix.R
import com.ohoussein.playpause.PlayPauseView
import java.io.FileNotFoundException
import java.util.Timer

/**
 * Click handler for one answer audio file. The activity holds a single shared player, timer and
 * playingFileUrl, so a click here either toggles that player or replaces it with a new one for
 * fileUrl.
 */
class AnswerAudioClickListener(val activity: AnswerQuestionActivity, val fileUrl: String) : View.OnClickListener  {

    override fun onClick(p0: View?) {

        if (activity.mediaPlayer != null) {
            // Matches when playingFileUrl holds the path stored from this fileUrl.
            // if the player still at the same position, pause or play
            if (activity.playingFileUrl == fileUrl) {
                if (activity.mediaPlayer!!.isPlaying) {
                    activity.mediaPlayer!!.pause()
                    // change(true) shows the play icon after pausing, and change(false) shows the
                    // pause icon after resuming.
                    activity.findViewById<PlayPauseView>(R.id.play_pause_view_answer).change(true)
                } else {
                    activity.mediaPlayer!!.start()
                    activity.findViewById<PlayPauseView>(R.id.play_pause_view_answer).change(false)
                }
            } else {
                // if the player at a new position, stop, reset and start a new player
                activity.mediaPlayer!!.stop()
                // The old player is stopped, reset and released before the field is cleared, so
                // only one player holds audio resources at a time.
                activity.mediaPlayer!!.reset()
                activity.mediaPlayer!!.release()
                activity.mediaPlayer = null

                try {
                    // The old timer is cancelled before the new one is stored.
                    activity.timer?.cancel()
                    activity.mediaPlayer = MediaPlayer.create(activity, Uri.parse(fileUrl))
                    this.activity.mediaPlayer?.setOnPreparedListener(AnswerAudioExistingPrepared(this))
                    this.activity.mediaPlayer?.setOnCompletionListener(AnswerAudioExistingCompletion(this))
                    val timer = Timer()
                    // Ticks every 20 ms, starting at once, to move the answer seek bar.
                    timer.scheduleAtFixedRate(AnswerAudioExistingTimer(this), 0, 20)
                    activity.timer = timer

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
        } else {
            // Create a new player
            try {
                // MediaPlayer.create returns null when it cannot prepare the source, so the ?.
                // calls below do nothing then and the timer cancels itself on its first tick.
                activity.mediaPlayer = MediaPlayer.create(activity, Uri.parse(fileUrl))
                this.activity.mediaPlayer?.setOnPreparedListener(AnswerAudioNewPrepared(this))
                this.activity.mediaPlayer?.setOnCompletionListener(AnswerAudioNewCompletion(this))
                val timer = Timer()
                timer.scheduleAtFixedRate(AnswerAudioNewTimer(this), 0, 20)
                activity.timer = timer

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }

    }
}
