/*
 * A no-argument callback that opens LoginActivity and closes the SubmitAudioQuestion task's
 * activity with finishAffinity.
 */
package com.zalsalix.views

import android.content.Intent

class SubmitAudioQuestionLoginAction(private val task: QuestionAnswerActivity.SubmitAudioQuestion)
    : () -> Unit {
    override fun invoke() {
        task.activity.startActivity(Intent(task.activity,
            LoginActivity::class.java))
        task.activity.finishAffinity()
    }
}
