package com.veldaro.nuba.android.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.veldaro.nuba.R;
import com.karumi.dexter.Dexter;

/**
 * Helper class for permissions handling.
 */
public class PermissionUtils {

    /**
     * Enables the my-location layer if the fine location permission has been granted.
     *
     * @param context    The context where permission check must be performed
     * @param map        The map to be enabled
     * @param myLocationEnabled Whether location layer will be drawn
     */
    public static void enableMyLocation(Context context, GoogleMap map, boolean myLocationEnabled) {
        // A null map or a missing fine location permission leaves the map untouched.
        if (map != null) {
            // Access to the location has been granted to the app.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(myLocationEnabled);
            }
        }
    }

    /**
     * Request Location permissions by calling Dexter.
     * No request will be made if the permission is already granted.
     *
     * @param activity Activity where permissions will be requested
     * @param callback Runs if the requested permission gets granted
     * @param callbackResultCode If callback runs, its onResult() method will be called with this result code
     * @return true if the permission is already granted; false if a request was performed
     */
    public static boolean requestLocationPermission(Activity activity, PermissionResultCallback callback, int callbackResultCode) {

        // Returns false whenever a request starts, whatever its outcome. The callback runs later,
        // and only on grant, with callbackResultCode.
        if (!hasLocationPermission(activity.getApplicationContext())) {
            Dexter.withActivity(activity).withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new GrantedPermissionListener(activity, callback, R.string.header_positioning,
                            R.string.permission_prompt_location, R.string.error_positioning_disabled, callbackResultCode))
                    .check();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Only fine location counts, so a grant of coarse location alone returns false.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBatteryOptimizationRequired(Context context) {

        boolean userMustTurnOffBatteryOptimization = false;
        try {
            // Battery optimization exists only from API 23. Older versions and any exception
            // thrown during the check both yield false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                userMustTurnOffBatteryOptimization = !isIgnoringBatteryOptimizations(context);
            }
        } catch (Exception e) {
            Log.e("PermissionUtils", "userShouldTurnOffBatteryOptimization;" + e.toString());
        }

        return userMustTurnOffBatteryOptimization;
    }

    private static boolean isIgnoringBatteryOptimizations(Context context) {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations("com.veldaro.nuba");

    }

    public static void requestCallPermission(Activity activity, PermissionResultCallback callback) {
        // When the permission is already granted, the callback runs at once with -1. Otherwise it
        // runs with -1 only after a grant. A null callback is allowed on both paths.
        if (!hasCallPermission(activity.getApplicationContext())) {
            Dexter.withActivity(activity).withPermission(Manifest.permission.CALL_PHONE)
                    .withListener(new GrantedPermissionListener(activity, callback,
                                    R.string.action_call,
                                    R.string.permission_prompt_phonecall,
                                    R.string.permission_prompt_denied_phonecall, -1))
                    .check();
        } else if (callback != null) {
            callback.onResult(-1);
        }
    }

    public static boolean hasCallPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

}
