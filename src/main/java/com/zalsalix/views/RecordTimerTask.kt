package com.zalsalix.views

import java.util.TimerTask

/**
 * A timer task that does the following.
 *
 * 1. Increments the amount of time spent.
 * 2. Updates the UI with the amount of time that has been spent currently.
 */
class RecordTimerTask internal constructor(internal val activity: AnswerQuestionActivity) : TimerTask() {
    override fun run() {
        // The timer thread only posts the tick to the handler, which touches the views. If the
        // handler is null, the tick is skipped.
        activity.handler?.post(RecordTimerTick(this))
    }
}
