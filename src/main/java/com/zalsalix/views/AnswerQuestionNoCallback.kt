package com.zalsalix.views

/**
 * Callback for the "No" in confirmation box in AnswerQuestion screen
 */
internal object AnswerQuestionNoCallback : () -> Unit {
    /**
     * When the user clicked on "No" in the alert, do nothing.
     */
    override fun invoke() {
        //No operation
    }
}
