/*
 * Callback registered through GeofenceManager.addListener to receive geofence status changes.
 */
package com.veldaro.nuba.android.geofence;

public interface GeofenceStatusListener {
    void onStatusChanged(GeofenceStatus status);
}
