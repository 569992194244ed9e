/*
 * Static helpers for the views: one tracked progress dialog, an alert with an optional negative
 * button, a MIME type lookup from a URL's extension and an hh:mm:ss formatter.
 */
package com.zalsalix.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.webkit.MimeTypeMap
import android.widget.ProgressBar

class UtilityFunctions {

    companion object {

        /**
         * Only the latest dialog from showProgressDialog is kept, and each call replaces it, so
         * dismissProgressDialog closes that one alone. Callers that hold the returned Dialog can
         * dismiss it themselves.
         */
        private var progressDialog: Dialog? = null

        fun showProgressDialog(activity: Activity): Dialog {
            val dialog = Dialog(activity)
            dialog.setContentView(ProgressBar(activity))
            // Because it is not cancelable, a back press can't close it, and it stays until code
            // dismisses it.
            dialog.setCancelable(false)
            dialog.show()
            progressDialog = dialog
            return dialog
        }

        fun dismissProgressDialog() {
            progressDialog?.dismiss()
            progressDialog = null
        }

        /**
         * The positive button always shows and runs positiveAction; the negative button shows
         * only when showNegativeButton is true and runs negativeAction.
         */
        fun showAlertOnActivity(
            activity: Activity,
            message: String,
            positiveText: String,
            negativeText: String,
            showNegativeButton: Boolean,
            cancelable: Boolean,
            positiveAction: () -> Unit,
            negativeAction: () -> Unit
        ) {
            val builder = AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText) { _, _ -> positiveAction() }
            if (showNegativeButton) {
                builder.setNegativeButton(negativeText) { _, _ -> negativeAction() }
            }
            builder.show()
        }

        /**
         * The argument is URL-encoded, so the extension is taken after the last '.' here.
         * An unknown extension gives null.
         */
        fun getMimeType(url: String): String? {
            // For example, "notes.PDF" gives the extension "pdf" before the lookup.
            val extension = url.substringAfterLast('.', "").lowercase()
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }

        fun timeLongFormatting(millis: Long): String {
            val totalSeconds = millis / 1000
            // For example, 3,725,000 ms is 3725 s: 3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5,
            // giving 01:02:05. Hours are not wrapped, so 100 hours prints as 100:00:00.
            return String.format("%02d:%02d:%02d", totalSeconds / 3600, totalSeconds / 60 % 60, totalSeconds % 60)
        }
    }
}
