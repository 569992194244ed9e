package com.zalsalix.views

/**
 * A callback that is executed when the audio rationale for recording is dismissed.
 */
internal object AudioRationaleDismiss : () -> Unit {
    /**
     * Do nothing when the rationale is dismissed.
     */
    override fun invoke() {
        // No operation
    }
}
