/*
 * Handles Dexter single-permission events with dialogs. When a rationale is due, it shows the
 * rationale text, and the user's OK or Cancel continues or cancels the pending request. A
 * permanent denial shows the denied text with a button that opens the app's system settings page,
 * but only if no rationale was shown during this listener's lifetime. Resource ids below 1 switch
 * the matching dialog off. Grant handling is left to subclasses.
 */
package com.veldaro.nuba.android.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.veldaro.nuba.R;
import com.veldaro.nuba.util.DialogUtil;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.BasePermissionListener;

public class PermissionRequestListener extends BasePermissionListener {

    private final Activity activity;
    private final int messageRes;
    private final int rationaleRes;
    private final int deniedRes;

    /**
     * Used internally to track whether a rationale dialog has been shown.
     */
    private boolean rationaleShown = false;

    /**
     * @param messageRes Short message to show in the dialog header (identifying the type of permission)
     * @param rationaleRes Text to explain why the app function requires the permission
     * @param deniedRes Text to explain why the permission is still needed after it was denied
     */
    public PermissionRequestListener(Activity activity, int messageRes, int rationaleRes, int deniedRes) {
        this.activity = activity;
        this.messageRes = messageRes;
        this.rationaleRes = rationaleRes;
        this.deniedRes = deniedRes;
    }

    @Override public void onPermissionRationaleShouldBeShown(final PermissionRequest request, final PermissionToken token) {

        // Set before any dialog, so a permanent denial later in the same request does not show a
        // second dialog.
        rationaleShown = true;

        // A rationale id of 0 or less skips the dialog and continues the request directly, with no
        // user prompt.
        if (rationaleRes < 1) {
            token.continuePermissionRequest();
        } else {
            DialogUtil.showDialog(activity, messageRes, activity.getString(rationaleRes), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK resumes the request, letting the system permission prompt appear.
                    token.continuePermissionRequest();
                }
            }, activity.getString(R.string.action_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            token.cancelPermissionRequest();
                        }
                    }, activity.getString(R.string.action_cancel));
        }
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        // Nothing is shown for an ordinary denial, for a denial that follows a rationale, or when
        // deniedRes is 0 or less.
        if (response.isPermanentlyDenied() && !rationaleShown && deniedRes > 0) {
            DialogUtil.showDialog(activity, messageRes, activity.getString(deniedRes),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Targets the system app-details screen for this package, where the
                            // user can grant the permission by hand.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    }, "Settings",
                    null, activity.getApplicationContext().getString(R.string.action_cancel));
        }
    }

}
