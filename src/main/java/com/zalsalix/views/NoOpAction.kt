/*
 * A shared function object that does nothing when invoked.
 */
package com.zalsalix.views

internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
