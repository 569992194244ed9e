/*
 * Sorts a permission's state into exactly one of four listener callbacks, checked in order:
 * already granted, a rationale should be shown, first request as recorded by SessionManager, and
 * otherwise denied with never ask again.
 */
package com.zalsalix.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionManager(private val context: Context) {

    interface PermissionAskListener {
        fun onNeedPermission()
        fun onPermissionPreviouslyDenied()
        fun onPermissionPreviouslyDeniedWithNeverAskAgain()
        fun onPermissionGranted()
    }

    fun checkPermission(activity: Activity, permission: String, listener: PermissionAskListener) {
        val sessionManager = SessionManager(context)
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied()
        } else if (sessionManager.isFirstTimeAskingPermission(permission)) {
            // The first-time record is written before onNeedPermission runs, so a later call for
            // this permission with no rationale to show falls through to the last branch.
            sessionManager.firstTimeAskingPermission(permission, false)
            listener.onNeedPermission()
        } else {
            listener.onPermissionPreviouslyDeniedWithNeverAskAgain()
        }
    }
}
