/*
 * Names the geofence outcomes passed to status listeners, each tagged with a numeric code; no
 * constant uses 5.
 */
package com.veldaro.nuba.android.geofence;

public enum GeofenceStatus {

    OK(0),
    GEOFENCE_OFF(1),
    NOT_LOCATION(2),
    ALREADY_EXISTS(3),
    NO_STATUS(4),
    SERVICE_BUSY(6),
    NO_LOCATION_FOR_STATUS(7),
    REMOVED(8),
    REMOVE_FAILED(9),
    ADDED(10),
    ADD_FAILED(11);

    private final int code;

    private GeofenceStatus(int code) {
        this.code = code;
    }

}
