/*
 * Shows a row's play/pause control, then runs the supplied loading function, in that order.
 */
package com.zalsalix.views

import android.view.View

class ShowPlayPauseRunnable(
        private val holder: ListAudioClassesActivity.AudioClassListAdapter.ViewHolder,
        private val loadAudioClass: () -> Unit
): Runnable {
    override fun run() {
        holder.playPauseView.visibility = View.VISIBLE
        loadAudioClass()
    }
}
