/*
 * Extends the dialog-driven permission listener so that a grant is reported to a
 * PermissionResultCallback with the result code fixed at construction. Rationale and denial
 * handling stay with the parent.
 */
package com.veldaro.nuba.android.permission;

import android.app.Activity;

import com.karumi.dexter.listener.PermissionGrantedResponse;

class GrantedPermissionListener extends PermissionRequestListener {

    private final PermissionResultCallback callback;
    private final int resultCode;

    public GrantedPermissionListener(Activity activity, PermissionResultCallback callback, int messageRes, int rationaleRes, int deniedRes, int resultCode) {
        super(activity, messageRes, rationaleRes, deniedRes);
        this.callback = callback;
        this.resultCode = resultCode;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        // A null callback turns a grant into a no-op.
        if (callback != null) {
            callback.onResult(resultCode);
        }
    }
}
