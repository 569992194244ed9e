/*
 * Singleton no-argument callback; invoking it does nothing.
 */
package com.zalsalix.views

internal object WriteStorageRationalAction : () -> Unit {
    override fun invoke() {
    }
}
