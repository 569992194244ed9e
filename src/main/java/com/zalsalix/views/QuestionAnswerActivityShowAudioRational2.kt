package com.zalsalix.views

object QuestionAnswerActivityShowAudioRational2 : () -> Unit {
    /**
     * Deliberately does nothing; this choice in the audio permission explanation needs no action.
     */
    override fun invoke() {

    }
}
