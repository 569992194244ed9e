package com.zalsalix.views

/**
 * Callback that deliberately does nothing when invoked.
 */
object SubmitAudioNoOp4: ()->Unit{
    override fun invoke() {}
}
