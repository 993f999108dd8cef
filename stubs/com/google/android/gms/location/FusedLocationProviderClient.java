// Stand-in for Google Play services' FusedLocationProviderClient: last location and location
// updates come from the platform's LocationManager (whose positions a test sets, for example with
// Robolectric's ShadowLocationManager.simulateLocation or setLastKnownLocation).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known position of the enabled providers; null when none has one. */
    public synchronized Task<Location> getLastLocation() {
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        // The task is already complete, so getResult can be read at once, unlike Play services,
        // where the task of getLastLocation completes later.
        return Tasks.forResult(best);
    }

    /** High accuracy listens to every enabled provider, lower priorities leave out GPS. */
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    || !LocationManager.GPS_PROVIDER.equals(provider))) {
                // Each enabled provider's fixes arrive here as separate single-location results,
                // whereas the fused provider of Play services merges its sources.
                manager.requestLocationUpdates(provider, Math.min(request.interval, request.fastestInterval), 0f, listener, looper);
            }
        }
        listeners.put(callback, listener);
        if (request.expirationDuration < Long.MAX_VALUE) {
            new Handler(looper).postDelayed(() -> removeLocationUpdates(callback), request.expirationDuration);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
