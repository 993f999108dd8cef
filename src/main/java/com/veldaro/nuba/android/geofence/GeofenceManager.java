/*
 * Declares what the receivers and the service use from a geofence manager: looking up the current
 * or a favourite geofence by request id, registering status listeners, switching it on or off, and
 * tracking alert and auto check-in times.
 */
package com.veldaro.nuba.android.geofence;

import com.veldaro.nuba.android.model.SavedLocation;

import java.util.List;

public interface GeofenceManager {

    SavedLocation getCurrentGeofence();
    SavedLocation getGeofenceById(String reqId);
    void addListener(GeofenceStatusListener listener);

    void setLastAlert(Long dateTime);

    void setActive(boolean active);

    long getLastAlertTime();

    void setLastCheckinName(String locName);

    long getLastAutoInTime();

    String getLastAutoInLocation();

    String getGeofenceModes();

    List<SavedLocation> getFavourites();

}
