package com.zalsalix.views

/**
 * Callback that deliberately does nothing when invoked.
 */
object SubmitAnswerNoOp4: ()->Unit{
    override fun invoke() {}
}
