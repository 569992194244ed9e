package com.zalsalix.views

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import java.io.FileNotFoundException
import java.util.Timer
import java.util.TimerTask

class QuestionAnswerActivity{

    inner class QnListAdapter{
        inner class BoundHolder{
            inner class SeekBarListener(val fileUrl: String?): SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // Identity comparison: only the listener built with the exact string object
                    // stored in playingposition pauses the progress timer, so a different row's
                    // drag leaves playback updates running.
                    if(playingposition === fileUrl){
                        if(timer!=null){
                            timer?.cancel()
                        }
                        timer=null
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                    if(playingposition === fileUrl){
                        val total = seekBar.progress
                        // Progress is a percentage, so the target is duration * percent / 100;
                        // e.g. a 200000 ms clip dragged to 25 seeks to 50000 ms.
                        mediaPlayer?.seekTo((mediaPlayer?.duration ?: 0) *total/100)
                        if(timer!=null){
                            timer?.cancel()
                        }
                        timer=null
                        // The timer is restarted only after the seek, so the bar is not
                        // overwritten with the old position while the user drags.
                        timer= Timer().apply {
                            // Runs every 20 ms from now; UI work is posted to the main looper
                            // because TimerTask runs on its own thread.
                            scheduleAtFixedRate(object : TimerTask() {
                                override fun run() {
                                    // Once the player has been released and nulled, the timer
                                    // stops itself instead of posting more updates.
                                    if(mediaPlayer ==null){
                                        timer?.cancel()
                                    }else{
                                        Handler(Looper.getMainLooper()).post {
                                            // Falls back to a duration of 1 only when the player
                                            // is null, so the division never uses a null divisor.
                                            holder.audioSeekbar_question.setProgress((mediaPlayer?.currentPosition?: 0) *100 / (mediaPlayer?.duration ?: 1))
                                        }
                                    }
                                }
                            }, 0,20)
                        }
                    }
                }

            }
            inner class PlayClickListener(private val fileUrl: String) : View.OnClickListener {
                override fun onClick(v: View?) {

                    if (mediaPlayer != null) {
                        // Same string object means this row owns the current player, so the click
                        // toggles pause and resume instead of loading a new file.
                        if (playingposition === fileUrl) {

                            if (mediaPlayer!!.isPlaying) {
                                mediaPlayer!!.pause()
                                holder.play_pause_view_question.change(true)

                            } else {
                                mediaPlayer!!.start()
                                holder.play_pause_view_question.change(false)

                            }
                        } else {
                            // Another row's clip is loaded: the old player is fully torn down
                            // before a new one is created so two players never run together.
                            mediaPlayer!!.stop()
                            mediaPlayer!!.reset()
                            mediaPlayer!!.release()
                            mediaPlayer = null
                            try {
                                // MediaPlayer.create returns null when the source cannot be
                                // opened; the safe calls below then skip setup.
                                mediaPlayer = MediaPlayer.create(
                                    this@QuestionAnswerActivity,
                                    Uri.parse(fileUrl)
                                )
                                mediaPlayer?.setOnPreparedListener { p ->
                                    p.start()
                                    // playingposition is set only once playback actually starts,
                                    // which is what the seek bar listener compares against.
                                    playingposition = fileUrl
                                    // The seek bar works in percent, matching the currentPosition
                                    // * 100 / duration updates.
                                    holder.audioSeekbar_question.max = 100
                                    holder.play_pause_view_question.change(false)
                                }

                                // On completion the timer is stopped first, then the player is
                                // released and nulled so the next click takes the create path.
                                mediaPlayer?.setOnCompletionListener { p -> //If audio is completed then update the seekbar and play_pause_view
                                    if (timer != null) {
                                        timer!!.cancel()
                                    }
                                    timer = null
                                    mediaPlayer!!.stop()
                                    mediaPlayer!!.reset()
                                    mediaPlayer!!.release()
                                    mediaPlayer = null
                                    holder.play_pause_view_question.change(true)
                                    holder.audioSeekbar_question.progress = 0
                                }
                                // Progress polling starts right away; until the player is prepared
                                // the bar simply shows its early position.
                                timer = Timer().apply {
                                    scheduleAtFixedRate(object : TimerTask() {
                                        override fun run() {
                                            if (mediaPlayer == null) {
                                                timer?.cancel()
                                            } else {
                                                Handler(Looper.getMainLooper()).post(Runnable {
                                                    holder.audioSeekbar_question.progress =
                                                        ((mediaPlayer?.currentPosition ?: 0)
                                                                * 100 / (mediaPlayer?.duration ?: 1))
                                                })
                                            }
                                        }
                                    }, 0, 20)
                                }
                            } catch (t: FileNotFoundException) {
                                t.printStackTrace()
                            }
                        }
                    } else {

                        // No player exists yet, so this is the first clip played or the previous
                        // one already completed.
                        try {
                            mediaPlayer =
                                MediaPlayer.create(this@QuestionAnswerActivity, Uri.parse(fileUrl))
                            mediaPlayer?.setOnPreparedListener { p ->
                                p.start()
                                playingposition = fileUrl
                                holder.audioSeekbar_question.max = 100
                                holder.play_pause_view_question.change(false)
                            }
                            mediaPlayer?.setOnCompletionListener { p -> //If audio is completed then update the seekbar and play_pause_view
                                if (timer != null) {
                                    timer!!.cancel()
                                }
                                timer = null
                                mediaPlayer!!.stop()
                                mediaPlayer!!.reset()
                                mediaPlayer!!.release()
                                mediaPlayer = null
                                holder.play_pause_view_question.change(true)
                                holder.audioSeekbar_question.progress = 0
                            }
                            timer = Timer().apply {
                                scheduleAtFixedRate(object : TimerTask() {
                                    override fun run() {
                                        if (mediaPlayer == null) {
                                            timer?.cancel()
                                        } else {
                                            Handler(Looper.getMainLooper()).post(Runnable {
                                                holder.audioSeekbar_question.progress =
                                                    ((mediaPlayer?.currentPosition ?: 0)
                                                            * 100 / (mediaPlayer?.duration ?: 1))
                                            })
                                        }
                                    }
                                }, 0, 20)
                            }
                        } catch (t: FileNotFoundException) {
                            t.printStackTrace()
                        }
                    }


                }
            }
        }
    }
    inner class GetAllQnAnswerList{
        /**
         * Opens the login screen and closes every activity in this task so back navigation cannot
         * return here.
         */
        private fun OnPostExecuteStartLogin() {
            startActivity(
                Intent(
                    this@QuestionAnswerActivity,
                    LoginActivity::class.java
                )
            )
            finishAffinity()
        }
    }
}
