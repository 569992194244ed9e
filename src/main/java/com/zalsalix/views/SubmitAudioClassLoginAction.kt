/*
 * Callback that opens LoginActivity from the task's activity and finishes that activity along with
 * those below it in its task.
 */
package com.zalsalix.views

import android.content.Intent

class SubmitAudioClassLoginAction(private val task: ListAudioClassesActivity.SubmitAudioClass) : () -> Unit {
    override fun invoke() {
        task.activity.startActivity(Intent(task.activity, LoginActivity::class.java))
        task.activity.finishAffinity()
    }
}
