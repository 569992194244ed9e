package com.zalsalix.views

object QuestionAnswerActivitySubmitQuestionOnPostExecute4 : () -> Unit {
    /**
     * Deliberately does nothing; this outcome of the text question submission needs no UI change.
     */
    override fun invoke() {
    }
}
