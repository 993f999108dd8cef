/*
 * Fetches a position fix behind a progress dialog. The collaborators are fixed at construction.
 * start checks that location is enabled, logs, opens the progress dialog under the task's title,
 * and asks the provider to position. The callback receives the outcome.
 */
package com.veldaro.nuba.util;

import android.app.Activity;

import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.location.PositioningCallback;
import com.veldaro.nuba.android.location.PositioningProvider;

/**
 * A position fix behind a progress dialog. The result goes straight to the callback, which closes
 * the dialog.
 */
public class PositioningTask {

    private final String logTag;
    private final int titleRes;
    private final Activity activity;
    private final PositioningProvider provider;
    private final PositioningCallback callback;

    public PositioningTask(String logTag, int titleRes, Activity activity, PositioningProvider provider,
                           PositioningCallback callback) {
        this.logTag = logTag;
        this.titleRes = titleRes;
        this.activity = activity;
        this.provider = provider;
        this.callback = callback;
    }

    /**
     * Nothing starts when positioning is off; the user is told so under this task's title.
     */
    public void start() {
        // A false result stops here, so no dialog opens and the provider is never started.
        if (!DeviceChecks.checkLocationEnabled(activity.getApplicationContext(), activity, titleRes, false)) {
            return;
        }
        Logger.log(logTag, "positioning started");
        // The dialog opens before positioning starts, so a fast callback that closes it finds it
        // already shown.
        DialogUtil.showProgress(activity, activity.getString(titleRes), ResourceStrings.getPositioningProgress(), null);
        // The provider gets the application context, not the activity.
        provider.startPositioning(callback, activity.getApplicationContext());
    }
}
