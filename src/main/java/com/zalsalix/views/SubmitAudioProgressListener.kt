/*
 * An upload progress listener whose UI callback ignores every update, including the byte counts,
 * percent and speed.
 */
package com.zalsalix.views

import io.github.lizhangqu.coreprogress.ProgressUIListener

class SubmitAudioProgressListener: ProgressUIListener() {

    override fun onUIProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {
    }
}
