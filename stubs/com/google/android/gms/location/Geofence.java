// Stand-in for Google Play services' Geofence: a circular region with its request id, the
// transitions it reports and its expiry, kept by GeofencingClient while registered.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.os.SystemClock;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    int transitionTypes;
    double latitude;
    double longitude;
    float radius;
    long expiresAt = Long.MAX_VALUE;
    PendingIntent intent;
    int initialTrigger;
    /** Whether the last position was inside; null before the first one. */
    Boolean inside;

    Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** A negative duration never expires. */
        public Builder setExpirationDuration(long millis) {
            expirationDuration = millis;
            return this;
        }

        public Geofence build() {
            // Nothing is checked here, so a missing request id, region or transition types still
            // gives a geofence; Play services' Builder.build throws IllegalArgumentException for
            // parameters that are not set.
            Geofence geofence = new Geofence(requestId);
            geofence.transitionTypes = transitionTypes;
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            if (expirationDuration >= 0) {
                geofence.expiresAt = SystemClock.elapsedRealtime() + expirationDuration;
            }
            return geofence;
        }
    }
}
