/*
 * After an audio answer is submitted, opens LoginActivity and uses finishAffinity to finish this
 * activity and those below it that share its affinity.
 */
package com.zalsalix.views

import android.content.Intent

internal class SubmitAudioGoToLogin(private val submitAudioAnswer: AnswerQuestionActivity.SubmitAudioAnswer):()->Unit{
    override fun invoke() {
        submitAudioAnswer.activity.startActivity(Intent(submitAudioAnswer.activity, LoginActivity::class.java))
        submitAudioAnswer.activity.finishAffinity()
    }

}
