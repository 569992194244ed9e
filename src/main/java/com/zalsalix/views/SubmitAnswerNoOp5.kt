package com.zalsalix.views

/**
 * Callback that deliberately does nothing when invoked.
 */
object SubmitAnswerNoOp5: ()->Unit{
    override fun invoke() {
    }

}
