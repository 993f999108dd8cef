// Stand-in for Google Play services' GeofencingClient: keeps the added geofences for the process,
// watches the positions of the platform's LocationManager and, when one crosses a geofence's
// border, sends the geofence's PendingIntent with the extras that GeofencingEvent.fromIntent reads.
// A test triggers a geofence by setting positions (e.g. ShadowLocationManager.simulateLocation),
// or sends the receiver an intent carrying those extras itself.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    /** As on a device, at most 100 geofences per app. */
    private static final int MAX_GEOFENCES = 100;
    private static final List<Geofence> geofences = new ArrayList<>();
    /** The application the geofences belong to: a new one (a new process) starts with none. */
    private static Context process;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        synchronized (geofences) {
            // A new application clears every geofence here, whereas Play services keeps registered
            // geofences across app process restarts until reboot, uninstall or cleared data.
            if (process != this.context) {
                process = this.context;
                geofences.clear();
                LocationManager manager = (LocationManager) process.getSystemService(Context.LOCATION_SERVICE);
                LocationListener watcher = location -> check(this.context, location);
                for (String provider : manager.getProviders(true)) {
                    if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        manager.requestLocationUpdates(provider, 0L, 0f, watcher, Looper.getMainLooper());
                    }
                }
            }
        }
    }

    /** A geofence with the request id of one already added replaces it. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        // No location permission is checked here, unlike Play services, whose addGeofences needs
        // ACCESS_FINE_LOCATION and fails with SecurityException without it.
        synchronized (geofences) {
            for (Geofence added : request.geofences) {
                geofences.removeIf(g -> g.getRequestId().equals(added.getRequestId()));
            }
            if (geofences.size() + request.geofences.size() > MAX_GEOFENCES) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)));
            }
            for (Geofence added : request.geofences) {
                added.intent = intent;
                added.initialTrigger = request.initialTrigger;
                added.inside = null;
                geofences.add(added);
            }
        }
        // The position known now sets where the device starts.
        Location last = LocationServices.getFusedLocationProviderClient(context).getLastLocation().getResult();
        if (last != null) {
            check(context, last);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        remove(intent);
        return Tasks.forResult(null);
    }

    private static void remove(PendingIntent intent) {
        synchronized (geofences) {
            geofences.removeIf(g -> g.intent.equals(intent));
        }
    }

    /** The geofences added in this process and not removed or expired (for tests). */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (geofences) {
            return new ArrayList<>(geofences);
        }
    }

    /**
     * Compares the position with each geofence: crossing its border, or the first position when
     * the initial trigger asks for it, sends ENTER or EXIT to the geofence's PendingIntent, one
     * intent per PendingIntent and transition, naming the triggering request ids.
     */
    private static void check(Context context, Location location) {
        List<Map<PendingIntent, List<String>>> fired = Arrays.asList(new LinkedHashMap<>(), new LinkedHashMap<>());
        synchronized (geofences) {
            geofences.removeIf(g -> g.expiresAt < SystemClock.elapsedRealtime());
            float[] distance = new float[1];
            for (Geofence g : geofences) {
                Location.distanceBetween(g.latitude, g.longitude, location.getLatitude(), location.getLongitude(), distance);
                boolean inside = distance[0] <= g.radius;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                boolean crossed = g.inside == null ? (g.initialTrigger & transition) != 0 : g.inside != inside;
                g.inside = inside;
                if (crossed && (g.transitionTypes & transition) != 0) {
                    fired.get(transition - 1).computeIfAbsent(g.intent, k -> new ArrayList<>()).add(g.getRequestId());
                }
            }
        }
        for (int i = 0; i < fired.size(); i++) {
            for (Map.Entry<PendingIntent, List<String>> entry : fired.get(i).entrySet()) {
                Intent fillIn = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, i + 1)
                        .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, entry.getValue().toArray(new String[0]))
                        .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
                try {
                    entry.getKey().send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    remove(entry.getKey());
                }
            }
        }
    }
}
