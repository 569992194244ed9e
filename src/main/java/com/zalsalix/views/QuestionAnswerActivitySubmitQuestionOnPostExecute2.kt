package com.zalsalix.views

object QuestionAnswerActivitySubmitQuestionOnPostExecute2 : () -> Unit {
    /**
     * Deliberately does nothing; this outcome of the text question submission needs no UI change.
     */
    override fun invoke() {
    }
}
