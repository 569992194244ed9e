package com.zalsalix.views

/**
 * Callback that deliberately does nothing when invoked.
 */
object SubmitAnswerNoOp2: ()->Unit{
    override fun invoke() {}
}
