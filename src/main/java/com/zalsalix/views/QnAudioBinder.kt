/*
 * Wires a question row's audio controls and starts them. As a function object, invoke builds the
 * local path of the question audio under the app's external files directory. It then attaches a
 * seek listener and a click listener bound to that path. Finally it clicks the play button in
 * code, so the click handler runs immediately.
 */
package com.zalsalix.views

import android.os.Environment
import com.zalsalix.views.ListQuestionAnswersActivity.QnListAdapter
import com.zalsalix.views.ListQuestionAnswersActivity.QnListAdapter.ViewHolder
import java.io.File

class QnAudioBinder(val adapter: QnListAdapter, val position: Int, val holder: ViewHolder) :
    () -> Unit {
    val activity get() = adapter.activity

    override fun invoke() {
        // Local copy of the question audio, named after the last segment of its URL
        val fileUrl = StringBuilder().append(
            adapter.activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath
        ).append(File.separator).append("audio").append(File.separator)
            .append(adapter.activity.qnAnswerList[position].qn_url.split("/").last()).toString()
        holder.audioSeekbar_question.setOnSeekBarChangeListener(
            SeekListener(
                this,
                fileUrl
            )
        )
        holder.play_pause_view_question.setOnClickListener(PlayClickListener(this, fileUrl))
        holder.play_pause_view_question.performClick()
    }

}
