package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.veldaro.nuba.android.model.ReminderMode;
import com.veldaro.nuba.ui.NubaRadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Job 14: the settings tab (issue 8). */
public class SettingsJobTest extends ServerTestBase {

    private PreferenceFragmentCompat settings;

    private void openSettings() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        logIn("5550001", "alpha1");
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        ApplicationSession.userPrefs.markWhatsNewSeen();
        NubaMainTabActivity activity = Robolectric.buildActivity(NubaMainTabActivity.class).setup().get();
        TabHost th0 = activity.findViewById(android.R.id.tabhost); System.out.println("TABS0 " + th0.getTabWidget().getChildCount() + " " + th0.getCurrentTabTag());
        waitUntil(() -> ApplicationSession.getInstance().getCurrentStatus() != null
                && ApplicationSession.getInstance().getSpaces() != null);
        TabHost th = activity.findViewById(android.R.id.tabhost); System.out.println("TABS " + th.getTabWidget().getChildCount() + " " + th.getCurrentTabTag() + " " + th.getTabWidget() + " " + th.getTabContentView().getChildCount() + " next " + shadowOf(activity).peekNextStartedActivity());
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("settings");
        waitUntil(() -> settings.getListView().getChildCount() > 0);
    }

    /** Taps the mode button of the given value in the row of the given position. */
    private void tapMode(int row, int value) {
        NubaRadioGroup group = settings.getListView().getChildAt(row).findViewById(R.id.radioGroup);
        View button = group.getChildAt(value);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static List<String> registered() {
        return GeofencingClient.getRegisteredGeofences().stream().map(Geofence::getRequestId).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void automaticCheckInOnAndOffReachesTheGeofences() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openSettings();
        ApplicationSession.getDataStore().setGeoFavs(Arrays.asList(12L));

        tapMode(0, ReminderMode.AUTO.getVal());
        assertEquals(ReminderMode.AUTO, ApplicationSession.getDataStore().getGeofenceIn());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil(() -> registered().equals(Arrays.asList("12", "NUBA_GEOFENCE_REMINDER"))
                && ApplicationSession.getInstance().getGeofenceManager().getCurrentGeofence() != null);

        tapMode(0, ReminderMode.OFF.getVal());
        assertEquals(ReminderMode.OFF, ApplicationSession.getDataStore().getGeofenceIn());
        waitUntil(() -> registered().isEmpty());
        assertEquals(null, ApplicationSession.getInstance().getGeofenceManager().getCurrentGeofence());
    }
}
