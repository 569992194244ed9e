/*
 * A ()->Unit that does nothing, for callers that need a callback but have no action to run.
 */
package com.zalsalix.views

object DialogForSettingsNoOp: ()->Unit{
    override fun invoke() {}
}
