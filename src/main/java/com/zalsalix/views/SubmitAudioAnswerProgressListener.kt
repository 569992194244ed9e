/*
 * Receives byte counts, percent and speed from the progress library and ignores them all.
 */
package com.zalsalix.views

import io.github.lizhangqu.coreprogress.ProgressUIListener

class SubmitAudioAnswerProgressListener : ProgressUIListener() {
    override fun onUIProgressChanged(
        numBytes: Long,
        totalBytes: Long,
        percent: Float,
        speed: Float
    ) {
    }
}
