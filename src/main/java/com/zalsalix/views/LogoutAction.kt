/*
 * Opens the login screen from the task's activity, then finishes that activity and every activity
 * below it in the same affinity.
 */
package com.zalsalix.views

import android.content.Intent

internal class LogoutAction(private val task: ListQuestionAnswersActivity.GetTeacherQnsAndAnsList) : () -> Unit {
    override fun invoke() {
        task.activity.startActivity(Intent(task.activity, LoginActivity::class.java))
        task.activity.finishAffinity()
    }
}
