package com.zalsalix.views

object QuestionAnswerActivityDialogForSettings2 : () -> Unit {
    /**
     * Deliberately does nothing; the settings dialog needs no action on this choice.
     */
    override fun invoke() {
    }
}
