package com.zalsalix.views

/**
 * Reloads the audio class list after an audio class is submitted, using a new task.
 */
class SubmitAudioClassRefreshAction(private val task: ListAudioClassesActivity.SubmitAudioClass) :
    () -> Unit {
    override fun invoke() {
        // An AsyncTask runs only once, so each refresh needs a new GetAudioClassesList.
        task.activity.GetAudioClassesList().execute()
    }
}
