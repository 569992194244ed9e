package com.zalsalix.views

import android.view.View

/**
 * An [android.view.View.OnClickListener] that is triggered when the Ok button within a
 * [com.google.android.material.snackbar.Snackbar] is clicked.
 */
internal object SnackbarOkListener : View.OnClickListener {
    /**
     * Material's Snackbar dismisses itself when its action is clicked, so this listener needs no
     * body.
     */
    override fun onClick(view: View?) {
        // Clicking on ok should dismiss the snack bar, so nothing needs to be done here
    }
}
