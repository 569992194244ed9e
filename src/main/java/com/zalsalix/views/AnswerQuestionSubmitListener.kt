package com.zalsalix.views

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.zalsalix.R
import com.zalsalix.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar

/**
 * Listener for a click event when the user clicks "Submit" to answer a question.
 */
internal class AnswerQuestionSubmitListener(val activity: AnswerQuestionActivity) : View.OnClickListener {

    /**
     * When the answer is submitted, ask for confirmation before sending it.
     */
    override fun onClick(view: View) {
        // Get the answer from the EditText first
        val answerBox = activity.findViewById<EditText>(R.id.qnEditText)
        // Trimming makes a whitespace-only entry count as empty and keeps stray spaces out of the
        // stored answer.
        activity.answer = answerBox.text.toString().trim()

        // If answer is not set, then show an error.
        if (activity.answer.isEmpty()) {
            // An empty answer only shows a message, so nothing is submitted.
            val postSnackbar = Snackbar.make(
                    activity.findViewById<LinearLayout>(R.id.main_layout),
                    "Please enter your answer",
                    Snackbar.LENGTH_LONG).setAction(
                            "Ok", SnackbarOkListener
                    )
            postSnackbar.show()
        } else {
            // Only a non-empty answer reaches the confirmation; the Yes callback receives this
            // listener, and No does nothing.
            UtilityFunctions.showAlertOnActivity(activity,
                    "Are you sure?",
                    "Yes",
                    "No",
                    true,
                    false,
                    SubmitAnswerAction(this),
                    AnswerQuestionNoCallback)
        }
    }
}
