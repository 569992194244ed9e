/*
 * Opens the login screen and finishes this activity and those below it sharing its affinity.
 */
package com.zalsalix.views

import android.content.Intent

class GetAudioClassesListLoginAction(private val task: ListAudioClassesActivity.GetAudioClassesList) :
    () -> Unit {
    override fun invoke() {
        task.activity.startActivity(Intent(task.activity, LoginActivity::class.java))
        task.activity.finishAffinity()
    }
}
