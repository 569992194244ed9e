/*
 * Each timer tick posts to the activity's handler a display of the elapsed-seconds count, then
 * increments that count.
 */
package com.zalsalix.views

import android.widget.TextView
import com.zalsalix.R
import java.util.Date
import java.util.TimerTask

class StartRecordTimerTask (private val activity: QuestionAnswerActivity) : TimerTask()  {
    override fun run() {
        // If the handler is null, nothing is posted, so the time is not shown and the count stays
        // the same.
        activity.handler?.post {
            val textViewTime : TextView = activity.findViewById<TextView>(R.id.textViewTime)
            // Seconds are multiplied by 1000 because Date takes milliseconds, so 65 becomes 65000.
            textViewTime.text = activity.timeFormatter.format(Date(activity.audioTotalTime* 1000L))
            activity.audioTotalTime++
        }
    }
}
