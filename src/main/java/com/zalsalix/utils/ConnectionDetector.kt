/*
 * Reports whether an active network is connected, with no active network counting as offline, and
 * shows a long offline snackbar whose Ok action is empty, so tapping it only dismisses it.
 */
package com.zalsalix.utils

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.google.android.material.snackbar.Snackbar

object ConnectionDetector {

    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun errorSnackbar(view: View) {
        Snackbar.make(view, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
            .setAction("Ok") { }.show()
    }
}
