package com.zalsalix.views

/**
 * Callback that does nothing, for dialog buttons that need no action.
 */
object GetAudioClassesListEmptyCallback2 : () -> Unit {
    override fun invoke() {
    }
}
