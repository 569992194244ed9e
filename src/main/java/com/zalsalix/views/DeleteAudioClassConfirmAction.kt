/*
 * Removes the row at the task's position from the shared list, then tells the adapter to redraw.
 */
package com.zalsalix.views

class DeleteAudioClassConfirmAction(private val deleteAudioClass: ListAudioClassesActivity.DeleteAudioClass) :
    () -> Unit {
    override fun invoke() {
        deleteAudioClass.activity.audioClassList.removeAt(deleteAudioClass.position)
        deleteAudioClass.activity.viewAdapter.notifyDataSetChanged()
    }
}
