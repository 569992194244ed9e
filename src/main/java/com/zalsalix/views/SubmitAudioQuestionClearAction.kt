/*
 * A no-argument callback that empties qnEditText in the activity of a SubmitAudioQuestion task.
 */
package com.zalsalix.views

import android.widget.EditText
import com.zalsalix.R

class SubmitAudioQuestionClearAction(private val task: QuestionAnswerActivity.SubmitAudioQuestion)
    : () -> Unit {
    override fun invoke() {
        task.activity.findViewById<EditText>(R.id.qnEditText).setText("")
    }
}
