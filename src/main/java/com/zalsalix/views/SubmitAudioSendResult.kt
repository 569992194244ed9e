/*
 * After an audio answer is submitted, ends the activity with RESULT_OK and passes qnAnswer back
 * under the same qnAnswer_result key that the text path uses.
 */
package com.zalsalix.views

import android.app.Activity
import android.content.Intent

internal class SubmitAudioSendResult(private val submitAudioAnswer: AnswerQuestionActivity.SubmitAudioAnswer):()->Unit{
    override fun invoke() {
        //return the answer to the calling activity
        val returnIntent = Intent()
        returnIntent.putExtra("qnAnswer_result", submitAudioAnswer.activity.qnAnswer)
        submitAudioAnswer.activity.setResult(Activity.RESULT_OK,returnIntent)
        submitAudioAnswer.activity.finish()
    }
}
