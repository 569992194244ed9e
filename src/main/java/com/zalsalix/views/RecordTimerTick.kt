package com.zalsalix.views

import android.widget.TextView
import com.zalsalix.R
import java.util.Date

/**
 * Shows the elapsed recording time and advances the counter by one second.
 */
internal class RecordTimerTick(private val task: RecordTimerTask) : Runnable {
    override fun run() {
        val textView: TextView = task.activity.findViewById(R.id.textViewTime)
        // The value is formatted before incrementing, so the first tick shows zero. Seconds become
        // milliseconds, e.g. 65 becomes 65000.
        textView.text = task.activity.timeFormatter.format(Date(
                task.activity.audioTotalTime.toLong() * 1000))
        task.activity.audioTotalTime++
    }
}
