package com.zalsalix.views

/**
 * Reloads the audio class list after an answer is submitted, using a new task.
 */
class SubmitAudioAnswerRefreshAction(private val answer: ListAudioClassesActivity.SubmitAudioAnswer) :
    () -> Unit {
    override fun invoke() {
        answer.activity.GetAudioClassesList().execute()
    }
}
