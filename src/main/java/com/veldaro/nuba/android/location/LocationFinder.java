package com.veldaro.nuba.android.location;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.veldaro.nuba.android.model.LocationFix;

/**
 * Brain of the current-location service. It combines older-but-faster last location with
 * newer-but-slower location updates: it checks the last location first and, if that is too old
 * or too imprecise, requests updates, and then delivers one result to the caller.
 * It also controls how precise location will be allowed at any point in time.
 */
public class LocationFinder extends LocationCallback implements OnCompleteListener<Location> {

    private static final String TAG = "LN_" + LocationFinder.class.getSimpleName();

    /*
     * Internal worker thread synchronization lock.
     */
    final Object lock = new Object();


    /*
     * Active Android location request callback.
     */
    private final PositioningCallback callback;
    private final FusedLocationProviderClient fusedClient;

    /*
     * Handler running the positioning timeout task.
     */
    private final Handler handler;


    private PositioningTimeoutTask timeoutTask;

    /**
     * The best (most accurate) location used so far.
     */
    private LocationFix bestLocation;

    private boolean finished = false;
    /**
     * Only PositioningTimeoutTask raises this. Higher stages accept less precise updates.
     */
    AccuracyStage accuracyStage = AccuracyStage.SHORT;

    LocationFinder(PositioningCallback callback, FusedLocationProviderClient locationClient) {
        this.callback = callback;
        this.fusedClient = locationClient;
        // new Handler() binds to the constructing thread's Looper, so the finder must be created
        // on a thread with a Looper. Timeout checks run on that thread.
        handler = new Handler();
    }

    @SuppressLint("MissingPermission")
    void requestLastLocation() {

        // Reset so that a finder can deliver again on a new request.
        bestLocation = null;
        finished = false;

        fusedClient.getLastLocation().addOnCompleteListener(this);
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {

        LocationRequest locationRequest = createLocationRequest();
        // Updates are delivered on the calling thread's Looper.
        fusedClient.requestLocationUpdates(locationRequest, this, Looper.myLooper());
        timeoutTask = new PositioningTimeoutTask(this, handler);
        // The first stage check comes 2 s after updates start.
        handler.postDelayed(timeoutTask, 2000L);
    }

    private LocationRequest createLocationRequest() {
        return new LocationRequest()
                .setInterval(500L)
                .setFastestInterval(500L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setExpirationDuration(15000L);
    }

    LocationFix getBestLocation() {
        return bestLocation;
    }

    boolean isFinished() {
        return finished;
    }

    //Main lifecycle method - notifies about location updates
    @Override
    public void onLocationResult(LocationResult locationResult) {

        Location rawLocation = locationResult.getLastLocation();

        long now = System.currentTimeMillis();
        long age = getLocationAgeMillis(rawLocation);

        // Updates older than 60 s are discarded before taking the lock.
        if (age >= 60000L) {
            return;
        }

        synchronized (lock) {
            if (finished) {
                return;
            }

            // A tie replaces the best fix, so an equally accurate newer reading wins.
            if (bestLocation == null || bestLocation.getLocation().getAccuracy() >= rawLocation.getAccuracy()) {

                if (bestLocation == null) {
                    bestLocation = new LocationFix(rawLocation, now, age);
                } else {
                    bestLocation.setNewBestLocation(rawLocation, now, age);
                }

                // Once a location is within max precision, check it against the condition
                // for delivery to the caller at the current accuracy stage.
                if (rawLocation.getAccuracy() <= 1500.0F) {

                    // SHORT never delivers from here and waits for the timer. MEDIUM needs 300 m
                    // or better, and MAX accepts up to 1500 m. For example, a 400 m fix is
                    // delivered only at MAX.
                    boolean doDeliver = (rawLocation.getAccuracy() <= 300.0F &&
                            (accuracyStage == AccuracyStage.MEDIUM || accuracyStage == AccuracyStage.MAX))
                            || (rawLocation.getAccuracy() <= 1500.0F
                            && accuracyStage == AccuracyStage.MAX);

                    if (doDeliver) {
                        deliverResult(bestLocation);
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private long getLocationAgeMillis(Location rawLocation) {
        // Elapsed realtime is unaffected by wall clock changes. A 2,500,000,000 ns difference
        // gives 2500 ms. getElapsedRealtimeNanos needs API 17.
        return (SystemClock.elapsedRealtimeNanos() - rawLocation.getElapsedRealtimeNanos()) / 1000000L;
    }

    @Override
    public void onComplete(Task<Location> task) {

        try {
            Location rawLocation = task.getResult();
            LocationFix fix = null;

            if (task.isSuccessful() && rawLocation != null) {

                long now = System.currentTimeMillis();
                // This path measures age against wall clock time through getTime instead.
                long age = now - rawLocation.getTime();

                boolean isTooOld = age >= 60000L;
                boolean isTooImprecise = rawLocation.getAccuracy() > 1500.0F;

                // The last location is used only if younger than 60 s and within 1500 m. Anything
                // else starts location updates.
                if (!isTooOld && !isTooImprecise) {
                    fix = new LocationFix(rawLocation, now, age, true);
                }
            }

            // no cached or no good? warmup and request new location. Otherwise deliver result.
            if (fix != null) {
                deliverResult(fix);
            } else {
                requestLocationUpdates();
            }
        } catch (Exception e) {
            // Any exception stops locating and reports its message, which may be null.
            stopLocating(false);
            callback.onPositioningError(e.getMessage());
        }
    }

    void deliverResult(LocationFix fix) {

        // A fix reporting isCached skips removing updates, since the last-location path requested
        // none. The pending timer is always cleared.
        stopLocating(fix != null && fix.isCached());

        // finished lets the callback fire at most once. Later calls only stop locating.
        if (!finished) {
            if (callback != null) {
                callback.onPositioningResult(fix);
            } else {
                Log.e(TAG, "handlePositioningResult;resultHandler was NULL!");
            }
        }

        finished = true;
    }

    private void stopLocating(boolean isLocationCached) {


        if (!isLocationCached) {
            fusedClient.removeLocationUpdates(LocationFinder.this);
        }
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    public enum AccuracyStage {SHORT, MEDIUM, MAX}

}
