/*
 * Callback that submits an answer through the owner's activity.
 */
package com.zalsalix.views

internal class SubmitAnswerAction(private val owner: AnswerQuestionSubmitListener) : Function0<Unit> {

    override fun invoke() {
        // Each call builds and executes a new SubmitAnswer.
        owner.activity.SubmitAnswer().execute()
    }
}
