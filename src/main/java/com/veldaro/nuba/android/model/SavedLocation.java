/*
 * A location saved for geofencing: id, name, coordinates, an accuracy used as the fence radius, an
 * expiry, a CheckType and a creation time. The Place and copy constructors funnel into the
 * seven-argument constructor with an expiry of Geofence.NEVER_EXPIRE. toGeofence then builds a
 * Play Services Geofence from these fields, and toIdArray collects the ids from a list.
 */
package com.veldaro.nuba.android.model;

import com.google.android.gms.location.Geofence;

import java.util.List;

public class SavedLocation {
    private Long locationId;
    private String name;
    private Double lon;
    private Double lat;
    private Integer locationAccuracy;
    private Long geofenceExpiry;
    private CheckType type;
    private Long creationTime;

    public Long getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    public Double getLon() {
        return lon;
    }

    public Double getLat() {
        return lat;
    }

    public Integer getLocationAccuracy() {
        return locationAccuracy;
    }

    public Long getGeofenceExpiry() {
        return geofenceExpiry;
    }

    public CheckType getType() {
        return type;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public SavedLocation(Place loc, CheckType type) {
        // Passes the place's s value as locationAccuracy, which getGeofenceCircle later uses as
        // the radius. creationTime stays null.
        this(loc.getId(), loc.getName(), loc.getLon(), loc.getLat(), loc.getS(), Geofence.NEVER_EXPIRE, type);
    }

    /**
     * Same as the two-argument form, but also records the given creation time.
     */
    public SavedLocation(Place loc, CheckType type, Long creationMillis) {
        this(loc.getId(), loc.getName(), loc.getLon(), loc.getLat(), loc.getS(), Geofence.NEVER_EXPIRE, type);
        this.creationTime = creationMillis;
    }

    /**
     * Copies the id, name, coordinates and accuracy, but resets expiry to NEVER_EXPIRE and drops
     * creationTime.
     */
    public SavedLocation(SavedLocation savedLocation, CheckType type) {
        this(savedLocation.getLocationId(), savedLocation.getName(), savedLocation.getLon(), savedLocation.getLat(), savedLocation.getLocationAccuracy(), Geofence.NEVER_EXPIRE, type);
    }

    public SavedLocation(Long locationId, String name, Double lon, Double lat, Integer locationAccuracy, Long geofenceExpiry, CheckType type) {
        this.locationId = locationId;
        this.name = name;
        this.lon = lon;
        this.lat = lat;
        this.locationAccuracy = locationAccuracy;
        this.geofenceExpiry = geofenceExpiry;
        this.type = type;
    }

    public SavedLocation() {
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Uses the given id as the request id, or else locationId as text: a null id with locationId
     * 42 gives "42". The fence fires on both entry and exit. lat, lon and geofenceExpiry are
     * unboxed, so all three must be set.
     */
    public Geofence toGeofence(String id) {
        String fenceId = (id != null ? id : "" + locationId);
        return new Geofence.Builder()
                .setRequestId(fenceId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(lat, lon, getGeofenceCircle())
                .setExpirationDuration(geofenceExpiry)
                .build();
    }

    // Falls back to a 50 m radius when no positive accuracy is known.
    private long getGeofenceCircle() {
        return (locationAccuracy > 0) ? locationAccuracy : 50;
    }

    /**
     * type must be set, because its name() is read.
     */
    public String toParamString() {
        return "id=" + locationId +
                "', lat=" + lat +
                "', lon=" + lon +
                "', acc=" + locationAccuracy +
                "', name='" + name +
                "', operation='" + type.name();
    }

    /**
     * Returns null rather than an empty array for a null or empty list. Otherwise it returns the
     * ids in list order, so ids 7 and 9 give {7, 9}. Each locationId is unboxed, so none may be
     * null.
     */
    public static long[] toIdArray(List<SavedLocation> poiList) {

        if (poiList == null || poiList.size() == 0)
            return null;
        long poiIds[] = new long[poiList.size()];
        for (int i = 0; i < poiList.size(); i++) {
            poiIds[i] = poiList.get(i).getLocationId();
        }

        return poiIds;
    }
}
