package com.zalsalix.views

/**
 * A callback that is executed when the read storage rationale is dismissed.
 */
internal object ReadStorageRationaleDismiss : () -> Unit {
    /**
     * Do nothing when the rationale is dismissed.
     */
    override fun invoke() {
        // No operation
    }
}
