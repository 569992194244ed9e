/*
 * Singleton no-argument callback; invoking it does nothing.
 */
package com.zalsalix.views

internal object ReadStorageRationalAction : () -> Unit {
    override fun invoke() { }
}
