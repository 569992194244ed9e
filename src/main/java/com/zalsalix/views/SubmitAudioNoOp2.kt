package com.zalsalix.views

/**
 * Callback that deliberately does nothing when invoked.
 */
object SubmitAudioNoOp2: ()->Unit{
    override fun invoke() {}
}
