/*
 * A single shared click listener whose handler does nothing.
 */
package com.zalsalix.views

import android.view.View

internal object SnackbarClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
