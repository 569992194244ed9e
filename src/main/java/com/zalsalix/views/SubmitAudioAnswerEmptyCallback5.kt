package com.zalsalix.views

/**
 * Callback that does nothing, for dialog buttons that need no action.
 */
object SubmitAudioAnswerEmptyCallback5 : () -> Unit {
    override fun invoke() {
    }
}
