package com.zalsalix.views

/**
 * A callback that is executed when the write storage rationale is dismissed.
 */
internal object WriteStorageRationaleDismiss : () -> Unit {
    /**
     * Do nothing when the rationale is dismissed.
     */
    override fun invoke() {
        // No operation
    }
}
