package com.zalsalix.views

import android.content.Intent

/**
 * Opens the login screen and closes every activity in this task.
 */
class SubmitAudioAnswerLoginAction(private val answer: ListAudioClassesActivity.SubmitAudioAnswer) : () -> Unit {
    override fun invoke() {
        // finishAffinity stops Back from returning to the list screen.
        answer.activity.startActivity(Intent(answer.activity, LoginActivity::class.java))
        answer.activity.finishAffinity()
    }
}
