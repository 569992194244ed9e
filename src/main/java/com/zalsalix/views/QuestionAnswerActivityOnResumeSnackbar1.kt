package com.zalsalix.views

import android.view.View

object QuestionAnswerActivityOnResumeSnackbar1 : View.OnClickListener {
    /**
     * Deliberately does nothing; tapping the snackbar action just dismisses it.
     */
    override fun onClick(v: View?) {

    }
}
