/*
 * Asks Google Play whether a newer version of the app exists and, if one does and an immediate
 * update is allowed, starts that full-screen update flow over the given activity. The check is
 * asynchronous, so this method returns before the success listener runs and before any flow
 * begins. The flow's outcome reaches the activity's onActivityResult under request code 1001.
 */
package com.zalsalix.utils;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateValidation {
    /**
     * Lets the activity tell the update flow's result apart from results of its other launched
     * intents.
     */
    private static final int MY_UPDATE_REQUEST_CODE = 1001;

    public static void getUpdateChecker(Activity activity) {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

        // Requests the current update info from Play.
        Task<AppUpdateInfo> appUpdateInfo = appUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfo.addOnSuccessListener(updateInfo -> {
            Log.e("updateInfo - " + activity, updateInfo.toString());
            // Both tests must pass: with no update, or an update that only allows the flexible
            // type, the listener does nothing.
            if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            updateInfo,
                            AppUpdateType.IMMEDIATE,
                            activity,
                            MY_UPDATE_REQUEST_CODE
                    );
                } catch (IntentSender.SendIntentException e) {
                    // If the flow's intent cannot be sent, the trace is printed and no other
                    // attempt is made.
                    e.printStackTrace();
                }
            }
        });

    }
}
