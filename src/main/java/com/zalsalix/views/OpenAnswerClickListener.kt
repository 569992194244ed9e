/*
 * Opens the answer screen for the tapped row and passes that row's answer as the "qnAnswer" extra.
 * It records the row position on the activity first, then starts the screen for a result.
 */
package com.zalsalix.views

import android.content.Intent
import android.view.View

internal class OpenAnswerClickListener(private val adapter: ListQuestionAnswersActivity.QnListAdapter,private val position: Int): View.OnClickListener  {
    override fun onClick(v: View?) {
        val intent = Intent(adapter.activity, AnswerQuestionActivity::class.java)
        intent.putExtra("qnAnswer", adapter.activity.qnAnswerList[position])
        adapter.activity.selPosition = position
        adapter.activity.startActivityForResult(intent, adapter.activity.REQUEST_ANSWER_QUESTION)

    }
}
