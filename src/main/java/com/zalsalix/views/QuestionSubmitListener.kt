/*
 * On click, stores the trimmed text of qnEditText in activity.question. If it is blank, a Snackbar
 * asks for a question; otherwise a confirmation dialog runs a new SubmitQuestion only on "Yes".
 */
package com.zalsalix.views

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.zalsalix.R
import com.zalsalix.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar

class QuestionSubmitListener(private val activity: QuestionAnswerActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.question = activity.findViewById<EditText>(R.id.qnEditText).text.toString().trim()
        // Trimming means whitespace-only input such as "  " becomes empty and lands here.
        if(activity.question.isEmpty()) {
            Snackbar.make(activity.findViewById<LinearLayout>(R.id.main_layout),
                "Please enter your question",
                Snackbar.LENGTH_LONG).setAction("Ok",
                { }).show()
            return
        }
        UtilityFunctions.showAlertOnActivity(activity,
            "Are you sure?",
            "Yes",
            "No",
            true,
            false,
            { activity.SubmitQuestion().execute() },
            { })
    }
}
