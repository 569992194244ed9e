package com.zalsalix.views

/**
 * Callback that deliberately does nothing when invoked.
 */
object SubmitAudioNoOp6: ()->Unit{
    override fun invoke() {

    }

}
