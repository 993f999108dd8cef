/*
 * Drives the home tab through check-in, check-out, location change and position handling against
 * the server that ServerTestBase provides, then checks the ApplicationSession singleton and the
 * shown labels. Static helpers grant location permission, feed a simulated GPS fix, tap views with
 * the delay the app's tap throttling needs, choose a row in the location picker and read the
 * latest dialog's body. HomeJobTest.home opens the tabs and HomeJobTest.text reads labels. Server
 * answers arrive asynchronously, so each step waits with waitUntil before it asserts.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Check in and out, with the position where the space needs it, change location, and the server's answers. */
public class CheckInJobTest extends ServerTestBase {

    static void allowLocation() {
        // Both fine and coarse location are granted, so either permission check the app makes
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Lets the app locate the device: permission granted and a fresh position. */
    static void deviceAt(double lat, double lon) {
        allowLocation();
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // Accuracy, wall time and elapsed realtime are all set, so the fix reports a stated
        // accuracy of 12 and a current timestamp.
        loc.setAccuracy(12);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager records the fix as the GPS provider's position and hands it
        // to listeners registered for that provider.
        shadowOf(manager).simulateLocation(loc);
    }

    /** Taps a view of the home tab; the app takes one tap a second and opens one picker each two seconds. */
    static void tap(NubaMainTabActivity activity, int id) throws InterruptedException {
        // Sleeping 2100 ms clears both the one-second tap gap and the two-second picker gap, with
        // 100 ms to spare.
        Thread.sleep(2100);
        activity.findViewById(id).performClick();
        // Runs the queued main-looper work, so the click's effects are in place when tap returns.
        ShadowLooper.idleMainLooper();
    }

    /** Picks the row of the location picker that the home tab opened, and confirms. */
    static void pick(NubaMainTabActivity activity, String name) {
        // The picker is looked up under the fragment tag "main". It must already be added, or
        // picker is null and getView throws.
        SelectLocationFragment picker = (SelectLocationFragment) activity.getSupportFragmentManager().findFragmentByTag("main");
        ListView list = picker.getView().findViewById(R.id.locationsList);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose text equals name is clicked. With no match nothing is selected, and
            // the confirm button is pressed anyway.
            if (list.getItemAtPosition(i).toString().equals(name)) shadowOf(list).performItemClick(i);
        }
        picker.getView().findViewById(R.id.rightButton).performClick();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog is showing, so waitUntil can poll it with equals
        // without a null check.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialogBodyText)).getText().toString() : "";
    }

    @Test
    public void checkInAndOutWithoutPositionWhereTheSpaceNeedsNone() throws Exception {
        // A null space id is passed, which HomeJobTest.home stores as the user's space.
        NubaMainTabActivity activity = HomeJobTest.home("5550001", "alpha1", null).get();
        ApplicationSession session = ApplicationSession.getInstance();

        tap(activity, R.id.checkInButton);
        waitUntil(session::isCheckedIn);
        assertEquals("Checked in", HomeJobTest.text(activity, R.id.status));
        // The check-in must land on location 11 with no latitude stored.
        assertEquals(11L, (long) session.getCurrentStatus().getLocId());
        assertNull(session.getCurrentStatus().getLat());

        // The note is set while checked in and must be cleared once the check-out has sent it.
        session.setNote("Gate checked");
        tap(activity, R.id.checkInButton);
        waitUntil(() -> !session.isCheckedIn());
        assertEquals("Checked out", HomeJobTest.text(activity, R.id.status));
        assertNull(session.getNote()); // sent with the check-out
    }

    @Test
    public void checkInWithPositionShowsTheServerMessageAndCheckOutAsksForTheNote() throws Exception {
        // The fix is in place before the home opens, so the first check-in already has a position.
        deviceAt(59.9501, 10.8001);
        ActivityController<NubaMainTabActivity> home = HomeJobTest.home("5550002", "bravo2", 2L);
        NubaMainTabActivity activity = home.get();
        ApplicationSession session = ApplicationSession.getInstance();

        // Tapping the location text opens the picker, and choosing Depot checks in at once.
        tap(activity, R.id.locationSelectText);
        pick(activity, "Depot");
        waitUntil(session::isCheckedIn);
        assertEquals(59.9501, session.getCurrentStatus().getLat(), 1e-6);
        assertEquals("Remember to sign the depot log", dialogText());

        tap(activity, R.id.checkInButton);
        // A check-out without a note shows the missing-note error, and its OK button starts the
        // note screen.
        waitUntil(() -> dialogText().equals(activity.getString(R.string.error_missing_note)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogOkButton).performClick();
        Intent write = shadowOf(activity).getNextStartedActivity();
        // The home is paused because the note screen takes over the foreground.
        home.pause();
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, write).setup();
        ((EditText) note.get().findViewById(R.id.note)).setText("Depot log signed");
        note.get().findViewById(R.id.centerButton).performClick(); // check out

        // The note screen's check-out starts an intent back to the home. The 1100 ms sleep passes
        // the one-tap-a-second rule before the home receives that intent and resumes.
        Intent checkOut = shadowOf(note.get()).getNextStartedActivity();
        Thread.sleep(1100);
        home.newIntent(checkOut).resume();
        waitUntil(() -> !session.isCheckedIn());
        assertEquals("Checked out", HomeJobTest.text(activity, R.id.status));
    }

    @Test
    public void changeMovesTheCheckInToTheChosenLocation() throws Exception {
        NubaMainTabActivity activity = HomeJobTest.home("5550002", "bravo2", 1L).get();
        ApplicationSession session = ApplicationSession.getInstance();

        tap(activity, R.id.changeButton);
        pick(activity, "Harbour office");
        // Waits until the session's location id becomes 11; the status must still read checked in.
        waitUntil(() -> session.getCurrentStatus().getLocId() == 11L);
        assertEquals("Checked in", HomeJobTest.text(activity, R.id.status));
        assertEquals("Harbour office", HomeJobTest.text(activity, R.id.location));
    }

    @Test
    public void whenTheServerNowWantsThePositionTheCheckInIsRepeatedWithIt() throws Exception {
        deviceAt(59.9501, 10.8001);
        NubaMainTabActivity activity = HomeJobTest.home("5550002", "bravo2", 2L).get();
        ApplicationSession session = ApplicationSession.getInstance();
        // With the policy set to true, the app first tries without a position. The test expects
        // the app to repeat the check-in with the fix and then clear the policy.
        session.setPositionPolicy(true); // the policy the app knew: no position needed

        tap(activity, R.id.locationSelectText);
        pick(activity, "Depot");
        waitUntil(session::isCheckedIn);
        assertEquals(59.9501, session.getCurrentStatus().getLat(), 1e-6);
        assertFalse(session.isPositionPolicyOn());
    }

    @Test
    public void withoutAPositionTheUserMayRetryAndALaterFixIsUsed() throws Exception {
        allowLocation();
        NubaMainTabActivity activity = HomeJobTest.home("5550002", "bravo2", 2L).get();
        ApplicationSession session = ApplicationSession.getInstance();

        tap(activity, R.id.locationSelectText);
        pick(activity, "Depot");
        // Advances the main looper by 15 seconds of simulated time, so the location request times
        // out with no fix.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS); // every accuracy stage waits in vain
        assertEquals("Your position could not be found. Please try again.", dialogText());
        assertFalse(session.isCheckedIn());

        // The one-second tap rule also applies to the dialog's Retry button.
        Thread.sleep(1100);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogOkButton).performClick(); // Retry
        ShadowLooper.idleMainLooper(); // no last position: the retry listens for updates
        // The fix only arrives after the retry has started listening, so the check-in must come
        // from the update and not from a stored position.
        deviceAt(59.9502, 10.8002);
        // Advances two more seconds so the update reaches the listener and the check-in request
        // goes out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitUntil(session::isCheckedIn);
        assertEquals(59.9502, session.getCurrentStatus().getLat(), 1e-6);
    }
}
