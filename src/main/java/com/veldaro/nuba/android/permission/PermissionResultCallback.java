/*
 * Receives a caller-chosen result code when a requested permission is available.
 */
package com.veldaro.nuba.android.permission;

public interface PermissionResultCallback {

    void onResult(int resultCode);

}
