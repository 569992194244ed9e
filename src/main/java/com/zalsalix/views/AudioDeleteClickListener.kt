/*
 * Asks the user to confirm, then starts a DeleteAudioClass task for the row position captured when
 * this listener was built.
 */
package com.zalsalix.views

import android.view.View

import com.zalsalix.utils.UtilityFunctions

class AudioDeleteClickListener(
    private val adapter: ListAudioClassesActivity.AudioClassListAdapter,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Because position is fixed at construction, a listener bound before rows shift would
        // delete the old index.
        UtilityFunctions.showAlertOnActivity(
            adapter.activity,
            "Are you sure ?",
            "Yes",
            "No",
            true,
            false,
            { adapter.activity.DeleteAudioClass(position).execute() },
            {}
        )
    }
}
