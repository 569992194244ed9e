/*
 * Overrides the progress callback with an empty body, so every progress update is ignored.
 */
package com.zalsalix.views

import io.github.lizhangqu.coreprogress.ProgressUIListener

class RequestBodyProgressListener : ProgressUIListener() {
    override fun onUIProgressChanged(
        numBytes: Long,
        totalBytes: Long,
        percent: Float,
        speed: Float
    ) {
    }
}
