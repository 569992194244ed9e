package com.zalsalix.views

/**
 * Callback that deliberately does nothing when invoked.
 */
object SubmitAnswerNoOp6: ()->Unit{
    override fun invoke() {

    }

}
