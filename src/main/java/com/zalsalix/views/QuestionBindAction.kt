/*
 * Binds a row's question audio. It builds the local file path from the question URL, attaches seek
 * and play listeners made by the adapter's BoundHolder for that path, then clicks play once.
 */
package com.zalsalix.views

import android.os.Environment
import java.io.File

internal class QuestionBindAction(
    private val adapter: QuestionAnswerActivity.QnListAdapter,
    private val position: Int,
    private val holder: QuestionAnswerActivity.QnListAdapter.ViewHolder
) : () -> Unit {
    override fun invoke() {
        // Local copy of the question audio, named after the last segment of its URL
        val audiofileUrl = buildString {
            append(adapter.activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath)
            append(File.separator)
            append("audio")
            append(File.separator)
            // The name is the text after the last slash, so "q/a/q7.mp3" gives "q7.mp3".
            append(adapter.activity.qnAnswerList[position].qn_url.split("/").last())
        }

        // A separate BoundHolder is created for each listener, and both listeners get this row's
        // path.
        holder.audioSeekbar_question.setOnSeekBarChangeListener(
            adapter.BoundHolder(holder).SeekBarListener(audiofileUrl)
        )

        holder.play_pause_view_question.setOnClickListener(
            adapter.BoundHolder(holder).PlayClickListener(audiofileUrl)
        )

        // Binding clicks play once, so the click listener runs straight away.
        holder.play_pause_view_question.performClick()
    }
}
