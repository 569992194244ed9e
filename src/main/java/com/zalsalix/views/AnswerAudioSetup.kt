/*
 * Connects one answer row's seekbar and play/pause view to a local audio file for that answer,
 * then clicks play/pause immediately. As a function object, it can be passed wherever a
 * no-argument callback is expected.
 */
package com.zalsalix.views

import android.os.Environment
import java.io.File

class AnswerAudioSetup(
    val adapter: ListQuestionAnswersActivity.QnListAdapter,
    private val position: Int,
    val holder: ListQuestionAnswersActivity.QnListAdapter.ViewHolder
) :
    () -> Unit {
    override fun invoke() {
        // The path is the activity's external files directory for the data-directory path, then
        // "audio", then the last "/" segment of the answer URL. For example, an ans_url of
        // "x/y/a1.mp3" ends in "audio/a1.mp3".
        val audioFileAnswer = "${adapter.activity.getExternalFilesDir(
            Environment.getDataDirectory().absolutePath
        )?.absolutePath}${File.separator}audio${File.separator}" +
                adapter.activity.qnAnswerList[position].ans_url.split("/").last()
        holder.audioSeekbar_answer.setOnSeekBarChangeListener(
            QnSeekListener(
                this,
                audioFileAnswer
            )
        )
        holder.play_pause_view_answer.setOnClickListener(AnswerClickListener(this, audioFileAnswer))
        // This must follow the listener assignment above, so the simulated tap reaches the new
        // click listener.
        holder.play_pause_view_answer.performClick()
    }
}
