/*
 * Exercises the geofence feature with simulated positions. openWithMode opens the settings tab
 * through SettingsJobTest, saves location 12, picks a reminder mode and waits until geofence 12
 * and the reminder geofence are registered, then puts the device at a starting point. moveTo feeds
 * positions and drains the main looper. notificationText reads the alert posted under a fixed id,
 * and ShadowSystemClock moves the time the instrumented geofence code reads. The tests cover
 * automatic check-in through GeofenceTriggerService, a reminder-only mode that posts a
 * notification, and registration again after a boot broadcast.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.veldaro.nuba.android.geofence.GeofenceTriggerReceiver;
import com.veldaro.nuba.android.geofence.GeofenceTriggerService;
import com.veldaro.nuba.android.model.ReminderMode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

/**
 * Geofences for the saved locations, automatic check-in on arrival, and their registration
 * after a restart. The geofence package is instrumented so that its clock (System.currentTimeMillis)
 * is the one the test advances.
 */
@Config(instrumentedPackages = "com.veldaro.nuba.android.geofence")
public class GeofenceJobTest extends ServerTestBase {

    /**
     * Stays null until openWithMode runs, so moveTo and notificationText need that call first.
     */
    private ApplicationSession session;


    /** 5550001 with Pier 3 saved chooses the mode for arriving in the settings tab; the geofences are registered. */
    private void openWithMode(ReminderMode mode) throws Exception {
        session = ApplicationSession.getInstance();
        // Only fine location is granted, on the application the session singleton is.
        shadowOf(session).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceFragmentCompat settings = SettingsJobTest.openSettings();
        // The saved locations are set before the mode is tapped, so the registration that follows
        // includes id 12.
        ApplicationSession.getDataStore().setGeoFavs(Arrays.asList(12L));
        // Index 0 and mode.getVal() are passed on to SettingsJobTest.tapMode as they stand.
        SettingsJobTest.tapMode(settings, 0, mode.getVal());
        waitUntil(() -> SettingsJobTest.registered().equals(Arrays.asList("12", "NUBA_GEOFENCE_REMINDER"))
                && session.getGeofenceManager().getFavourites() != null);
        // The starting point lies away from the saved location, so the later move to 59.905,
        // 10.735 counts as an arrival.
        moveTo(59.95, 10.8);
    }

    /** Sets the device position, as the user walks there, and lets the app take in what follows. */
    private void moveTo(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        shadowOf((LocationManager) session.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        // Drains the main looper so the position update and anything it posts have run before the
        // test continues.
        ShadowLooper.idleMainLooper();
    }

    private CharSequence notificationText() {
        Notification n = shadowOf((NotificationManager) session.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(9911991);
        // Gives null when nothing is posted under that id, which lets waitUntil poll for the
        // alert.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void arrivingAtASavedLocationChecksInAutomatically() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(1)); // a day after the last alert (never: 0)
        openWithMode(ReminderMode.AUTO);
        // arriving within the first minute of the geofence, then leaving a check-in geofence: nothing
        moveTo(59.905, 10.735);
        // After 21 minutes the device walks back to the starting point, which leaves the geofence.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(21));
        moveTo(59.95, 10.8);
        // Neither the first arrival nor the leave may start the trigger service.
        assertNull(shadowOf(session).getNextStartedService());

        // A second arrival, after the clock has moved on, starts the trigger service.
        moveTo(59.905, 10.735);
        Intent started = shadowOf(session).getNextStartedService();
        assertEquals(GeofenceTriggerService.class.getName(), started.getComponent().getClassName());
        // a geofence gone by the time the service looks again: the service still enters the foreground
        GeofenceTriggerService gone = Robolectric.buildIntentService(GeofenceTriggerService.class, new Intent(started)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] {"99"})).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(gone).isForegroundStopped());
        // Even for an unknown geofence the service shows its foreground notification under id 4242
        // and then stops the foreground.
        assertEquals(4242, shadowOf(gone).getLastForegroundNotificationId());
        // The real intent, which carries the triggering geofence, is the one that checks the user
        // in.
        Robolectric.buildIntentService(GeofenceTriggerService.class, started).create().startCommand(0, 1);
        waitUntil(() -> session.getCurrentStatus().isCheckedIn());
        // The check-in goes to location 12, the saved location, and the success notification names
        // Pier 3.
        assertEquals(12L, session.getCurrentStatus().getLocId().longValue());
        waitUntil(() -> notificationText() != null);
        assertEquals(session.getString(R.string.autoCheckinSuccessful, "Pier 3"), notificationText().toString());
    }

    @Test
    public void reminderModeOnlyReminds() throws Exception {
        openWithMode(ReminderMode.REMINDER);
        // Moving 21 minutes forward before the arrival; in this mode the arrival must start no
        // service and only post the reminder.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(21));
        moveTo(59.905, 10.735);
        assertNull(shadowOf(session).getNextStartedService());
        assertEquals(session.getString(R.string.checkinReminderAlertMessage, "Pier 3"), notificationText().toString());
    }

    @Test
    public void restartRegistersTheSavedLocationsAgain() throws Exception {
        openWithMode(ReminderMode.AUTO);
        // a restart drops the device's geofences
        for (int type : new int[] {0, 1}) {
            // Rebuilds the broadcast PendingIntent for request codes 0 and 1 without creating new
            // ones, and removes the geofences registered with each.
            LocationServices.getGeofencingClient(session).removeGeofences(PendingIntent.getBroadcast(session, type,
                    new Intent(session, GeofenceTriggerReceiver.class), PendingIntent.FLAG_NO_CREATE));
        }
        assertEquals(0, SettingsJobTest.registered().size());
        // The boot broadcast is limited to the app's own package, so only its receivers get it.
        session.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(session.getPackageName()));
        waitUntil(() -> SettingsJobTest.registered().contains("12"));
    }
}
