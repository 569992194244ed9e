package com.zalsalix.views

/**
 * Callback that deliberately does nothing when invoked.
 */
object SubmitAudioNoOp5: ()->Unit{
    override fun invoke() {
    }

}
