/*
 * Ends the activity with RESULT_OK and hands the activity's qnAnswer back under the key
 * qnAnswer_result. The caller must read that same key.
 */
package com.zalsalix.views

import android.app.Activity
import android.content.Intent

internal class SubmitAnswerSendResult(private val submitAnswer: AnswerQuestionActivity.SubmitAnswer):()->Unit{
    override fun invoke() {
        //return the answer to the calling activity
        val returnIntent = Intent()
        returnIntent.putExtra("qnAnswer_result", submitAnswer.activity.qnAnswer)
        submitAnswer.activity.setResult(Activity.RESULT_OK,returnIntent)
        submitAnswer.activity.finish()
    }
}
