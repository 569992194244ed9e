/*
 * A no-argument callback that empties qnEditText in the activity of a SubmitQuestion task.
 */
package com.zalsalix.views

import android.widget.EditText
import com.zalsalix.R

class SubmitQuestionClearAction(private val task: QuestionAnswerActivity.SubmitQuestion)
    : () -> Unit {
    override fun invoke() {
        task.activity.findViewById<EditText>(R.id.qnEditText).setText("")
    }
}
