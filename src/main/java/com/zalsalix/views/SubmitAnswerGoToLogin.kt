/*
 * Opens LoginActivity, then calls finishAffinity to finish this activity and those below it in the
 * task that share its affinity.
 */
package com.zalsalix.views

import android.content.Intent

internal class SubmitAnswerGoToLogin(private val submitAnswer: AnswerQuestionActivity.SubmitAnswer):()->Unit{
    override fun invoke() {
        submitAnswer.activity.startActivity(Intent(submitAnswer.activity, LoginActivity::class.java))
        submitAnswer.activity.finishAffinity()
    }

}
