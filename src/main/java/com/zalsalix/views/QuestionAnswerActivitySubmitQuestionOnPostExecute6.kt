package com.zalsalix.views

object QuestionAnswerActivitySubmitQuestionOnPostExecute6 : () -> Unit {
    /**
     * Deliberately does nothing; this outcome of the text question submission needs no UI change.
     */
    override fun invoke() {
    }
}
