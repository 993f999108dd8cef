package com.veldaro.nuba.android.location;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.permission.PermissionUtils;

/**
 * Google Play Services-based implementation of positioning. Also see LocationFinder for implementation details.
 */
public class GmsPositioningProvider implements PositioningProvider {

    private final FusedLocationProviderClient locationClient;

    /**
     * Built from the session rather than from the short-lived per-call context.
     */
    public GmsPositioningProvider(ApplicationSession session) {
        locationClient = LocationServices.getFusedLocationProviderClient(session);
    }

    /**
     * Initiates positioning.
     * Delivers a result or an error message to the callback.
     *
     * @param caller  The object that called this (to be used for asynchronous callback)
     * @param context Short-lived context to be used for permission checking and error messages
     */
    @Override
    public synchronized void startPositioning(PositioningCallback caller, final Context context) {

        // Without fine location permission the caller gets an error and no location request
        // starts.
        if (!PermissionUtils.hasLocationPermission(context)) {
            caller.onPositioningError(context.getString(R.string.error_positioning_disabled));
        } else {
            // A new finder per call, so each attempt has its own state and its own delivery.
            new LocationFinder(caller, locationClient).requestLastLocation();
        }

    }

}
