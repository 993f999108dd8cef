/*
 * Drives the settings tab of the main activity through its preference list. openSettings logs in
 * and marks the terms and what's new as done, so the activity opens its tabs. It then waits for
 * the status and the locations from the server and switches to the settings tab. row, radioGroup
 * and tapMode reach a row by adapter position and send raw touches to its mode buttons. Each test
 * reads the result back from the data store, from the header of the newest dialog, and from the
 * request ids registered with GeofencingClient. As the assertions show, row 0 holds the check-in
 * mode, row 1 the check-out mode and row 2 the status icon switch.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.TabHost;

import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.veldaro.nuba.android.model.ReminderMode;
import com.veldaro.nuba.ui.NubaRadioButton;
import com.veldaro.nuba.ui.NubaRadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The settings tab: the geofence modes, their permission and info dialogs, and the status notification switch. */
public class SettingsJobTest extends ServerTestBase {


    private PreferenceFragmentCompat settings;

    /** The settings tab of 5550001 (checked out of Harbour office), once the status and locations are in. */
    static PreferenceFragmentCompat openSettings() throws Exception {
        // The accepted terms phone must equal the logged-in phone, and what's new must be marked
        // seen; otherwise the main activity redirects instead of showing its tabs, as StartJobTest
        // shows.
        logIn("5550001", "alpha1");
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        ApplicationSession.userPrefs.markWhatsNewSeen();
        NubaMainTabActivity activity = Robolectric.buildActivity(NubaMainTabActivity.class).setup().get();
        // The tab is selected only after both the status and the locations have arrived from the
        // server.
        waitUntil(() -> ApplicationSession.getInstance().getCurrentStatus() != null
                && ApplicationSession.getInstance().getLocations() != null);
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("settings");
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("settings");
        // The list binds its rows after the fragment is shown. Waiting for a first child ensures
        // row() can find view holders.
        waitUntil(() -> settings.getListView().getChildCount() > 0);
        return settings;
    }

    /** The view of the settings row at the position, scrolled to as the user does. */
    private static View row(PreferenceFragmentCompat settings, int position) {
        // Scrolling and then idling the looper lets the list lay out the row. For a row off
        // screen, findViewHolderForAdapterPosition returns null and .itemView would throw.
        settings.getListView().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return settings.getListView().findViewHolderForAdapterPosition(position).itemView;
    }

    private static NubaRadioGroup radioGroup(PreferenceFragmentCompat settings, int row) {
        return row(settings, row).findViewById(R.id.radioGroup);
    }

    /** Taps the mode button of the given value in the row of the given position. */
    static void tapMode(PreferenceFragmentCompat settings, int row, int value) {
        // The child index in the radio group equals the mode value, so ReminderMode.getVal() picks
        // the button directly.
        View button = radioGroup(settings, row).getChildAt(value);
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by an UP is dispatched instead of calling performClick, so the button's
        // own touch handling is exercised. Both events use the same time and the point (0, 0).
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static CharSequence dialogHeader() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialogHeaderText)).getText();
    }

    static List<String> registered() {
        // The ids are sorted so that comparing them with a fixed list does not depend on the order
        // in which they were registered.
        return GeofencingClient.getRegisteredGeofences().stream().map(Geofence::getRequestId).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void automaticCheckInOnAndOffReachesTheGeofences() throws Exception {
        // Fine location is granted before the tab opens. The second test grants nothing, and that
        // is why its mode is refused.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings = openSettings();
        // With one favourite, location 12, turning on automatic check-in must register exactly two
        // geofences: "12" and "NUBA_GEOFENCE_REMINDER".
        ApplicationSession.getDataStore().setGeoFavs(Arrays.asList(12L));

        tapMode(settings, 0, ReminderMode.AUTO.getVal());
        assertEquals(ReminderMode.AUTO, ApplicationSession.getDataStore().getGeofenceIn());
        assertEquals(settings.getString(R.string.settings_inAutoHeader), dialogHeader());
        // Registration is asynchronous, so the test polls until both ids are present and the
        // geofence manager reports a current geofence.
        waitUntil(() -> registered().equals(Arrays.asList("12", "NUBA_GEOFENCE_REMINDER"))
                && ApplicationSession.getInstance().getGeofenceManager().getCurrentGeofence() != null);

        tapMode(settings, 0, ReminderMode.OFF.getVal());
        assertEquals(ReminderMode.OFF, ApplicationSession.getDataStore().getGeofenceIn());
        // Switching back to OFF must remove every geofence and also clear the manager's current
        // geofence.
        waitUntil(() -> registered().isEmpty());
        assertEquals(null, ApplicationSession.getInstance().getGeofenceManager().getCurrentGeofence());
    }

    @Test
    public void modeWithoutPermissionIsRefusedAndTheOtherSettingsAreKept() throws Exception {
        settings = openSettings();
        // No location permission was granted, so tapping REMINDER on the check-out row leaves the
        // stored mode at OFF and the button unchecked.
        tapMode(settings, 1, ReminderMode.REMINDER.getVal());
        assertEquals(ReminderMode.OFF, ApplicationSession.getDataStore().getGeofenceOut());
        assertFalse(((NubaRadioButton) radioGroup(settings, 1).getChildAt(ReminderMode.REMINDER.getVal())).isChecked());
        // the row bound again with another stored mode: only that mode is checked
        NubaRadioGroup out = radioGroup(settings, 1);
        // Calling setCheckedByValue directly, as a rebind would, must uncheck the OFF button that
        // was checked before.
        out.setCheckedByValue(ReminderMode.AUTO.getVal());
        assertFalse(((NubaRadioButton) out.getChildAt(ReminderMode.OFF.getVal())).isChecked());

        // Tapping the row's icon opens the info dialog, whose header is the check-in setting's
        // title.
        row(settings, 0).findViewById(R.id.icon).performClick();
        assertEquals(settings.getString(R.string.settings_geofenceIn), dialogHeader());

        assertFalse(ApplicationSession.getDataStore().isShowCheckedInIcon());
        // Clicking row 2 turns the status icon switch from off to on, which shows that the refused
        // mode did not disturb the other settings.
        row(settings, 2).performClick();
        assertTrue(ApplicationSession.getDataStore().isShowCheckedInIcon());
    }
}
