package com.zalsalix.views

object QuestionAnswerActivitySubmitAudioQuestionOnPostExecute5 : () -> Unit {
    /**
     * Deliberately does nothing; this outcome of the audio question submission needs no UI change.
     */
    override fun invoke() {
    }
}
