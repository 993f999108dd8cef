/*
 * Opens the map tab for a logged-in user with a simulated GPS fix, an OpenGL ES 2.0 device and an
 * installed maps app, and waits for the GoogleMap. The first test checks the marker, centring on
 * the device, the info dialog and the navigation intent. The second drives the location form
 * through create, edit and delete, and a reactivation that first fails and is then retried. The
 * form and the map view share button ids, so buttons are always looked up inside a chosen child
 * layout.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.fragments.MapLocationFragment;
import com.veldaro.nuba.util.DialogUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

/** The map tab shows, creates, edits, deletes and reactivates locations. */
public class MapJobTest extends ServerTestBase {

    /** The main tabs of a logged-in user who accepted the terms, on a device with maps, once the locations are in. */
    static NubaMainTabActivity openTabs(String phone, String password) throws Exception {
        // Terms acceptance and the seen what's-new screen are stored for this phone, giving the
        // user the javadoc describes.
        ApplicationSession session = logIn(phone, password);
        ApplicationSession.userPrefs.setAcceptedTermsPhone(phone);
        ApplicationSession.userPrefs.markWhatsNewSeen();
        ConfigurationInfo gl = new ConfigurationInfo();
        // ConfigurationInfo keeps the major version in the upper 16 bits, so 0x20000 reports
        // OpenGL ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) session.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Registers the maps app's package with the shadow package manager so the app finds it
        // installed.
        shadowOf(session.getPackageManager()).installPackage(maps);
        NubaMainTabActivity activity = Robolectric.buildActivity(NubaMainTabActivity.class).setup().get();
        // The tabs load locations asynchronously; once they are in, the dialog shown while opening
        // is dismissed so the tests start with none showing.
        waitUntil(() -> session.getSpaceManager().hasLocations());
        DialogUtil.dismissDialog();
        return activity;
    }

    /** Taps the shown dialog's first (ok, yes, retry, reactivate) button and returns the dialog's text. */
    static String answerDialog() {
        // The isShowing check makes the test fail when the latest dialog is an already dismissed
        // one rather than tapping it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.dialogBodyText)).getText().toString();
        dialog.findViewById(R.id.dialogOkButton).performClick();
        return text;
    }

    private NubaMainTabActivity activity;
    private MapLocationFragment fragment;
    private GoogleMap map;

    private void openMap(String phone, String password) throws Exception {
        // The permission and the simulated fix must be in place before the tabs open so the map
        // can use the device position, which is 59.91, 10.75 here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(59.91);
        me.setLongitude(10.75);
        me.setAccuracy(10);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
        // carries current times.
        me.setTime(System.currentTimeMillis());
        me.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(me);
        activity = openTabs(phone, password);
        activity.selectTab("map");
        fragment = (MapLocationFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        // The one-element array lets the callback lambda hand the map back; the test waits until
        // it has.
        GoogleMap[] m = new GoogleMap[1];
        fragment.getMapAsync(g -> m[0] = g);
        waitUntil(() -> m[0] != null);
        map = m[0];
    }

    /** The map view's (1) or the location form's (0) button. */
    private View button(int layout, int id) {
        // The fragment's root has the location form at child 0 and the map view at child 1, and
        // both hold buttons with the same ids; searching the root would return the form's button
        // first, so the search starts at the chosen child.
        return ((ViewGroup) fragment.getView()).getChildAt(layout).findViewById(id);
    }

    private boolean firstButtonReads(int text) {
        TextView button = ShadowDialog.getLatestDialog().findViewById(R.id.dialogOkButton);
        // contentEquals compares the label with the button's CharSequence text whatever its type.
        return button != null && activity.getString(text).contentEquals(button.getText());
    }

    private String shownName() {
        return ((TextView) fragment.getView().findViewById(R.id.locationSelectText)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    @Test
    public void showsTheLocationCentresOnMeAndGivesInfoAndDirections() throws Exception {
        openMap("5550001", "alpha1");
        assertEquals("Harbour office", shownName());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Harbour office", marker.getTitle());
        // The marker sits on the stored position of the location, not on the device's fix.
        assertEquals(59.9075, marker.getPosition().latitude, 1e-6);

        // The "me" button moves the camera to the simulated fix at latitude 59.91.
        button(1, R.id.me).performClick();
        assertEquals(59.91, map.getCameraPosition().target.latitude, 1e-6);

        fragment.getView().findViewById(R.id.spinnerIcon).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Harbour office", ((TextView) info.findViewById(R.id.dialogHeaderText)).getText().toString());
        // Only the end of the shortcode text is checked.
        assertTrue(((TextView) info.findViewById(R.id.dialogShortcodeText)).getText().toString().endsWith(" office"));
        assertEquals("Main gate, building A", ((TextView) info.findViewById(R.id.dialogBodyText)).getText().toString());

        button(1, R.id.directions).performClick();
        assertTrue(answerDialog().contains("Harbour office"));
        Intent maps = shadowOf(activity).getNextStartedActivity();
        // The navigation intent carries the location's latitude and longitude, here 59.9075 and
        // 10.7405, as "lat,lon".
        assertEquals("google.navigation:q=59.9075,10.7405", maps.getData().toString());
    }

    @Test
    public void adminCreatesEditsDeletesAndReactivatesALocation() throws Exception {
        openMap("5550001", "alpha1");
        ApplicationSession session = activity.getAppSession();

        // The map view's left button starts a new location and drops a pin, the newest marker, at
        // the device position.
        button(1, R.id.leftButton).performClick();
        Marker pin = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(59.91, pin.getPosition().latitude, 1e-6);
        ((TextFieldBoxes) fragment.getView().findViewById(R.id.codeBox)).getEndIconImageButton().performClick();
        assertEquals(activity.getString(R.string.locationCrud_KeywordInfoPopupText), answerDialog());
        // Saving with no name is refused with a dialog that names the Name label.
        button(0, R.id.rightButton).performClick();
        assertTrue(answerDialog().contains(activity.getString(R.string.label_name)));

        type(R.id.locationName, "Tool shed");
        type(R.id.locationKey, "shed");
        // Dragging the pin moves the new location to 59.92, which the saved place then reports.
        map.dragMarker(pin, new LatLng(59.92, 10.76));
        button(0, R.id.rightButton).performClick();
        waitUntil(() -> "Tool shed".equals(shownName()));
        Place shed = session.getSelectedLocation();
        // An id above 0 shows the server assigned one, and the space manager can find the location
        // by it.
        assertTrue(shed.getId() > 0);
        assertEquals(59.92, shed.getLat(), 1e-6);
        assertNotNull(session.getSpaceManager().findLocationById(shed.getId()));

        // The map view's right button opens the form for the selected location, filled with its
        // current key.
        button(1, R.id.rightButton).performClick();
        assertEquals("shed", ((EditText) fragment.getView().findViewById(R.id.locationKey)).getText().toString());
        type(R.id.locationDesc, "Behind the pier");
        button(0, R.id.rightButton).performClick();
        waitUntil(() -> "Behind the pier".equals(session.getSpaceManager().findLocationById(shed.getId()).getDescription()));

        // The form's centre button deletes, and answering the dialog confirms it.
        button(1, R.id.rightButton).performClick();
        button(0, R.id.centerButton).performClick();
        answerDialog();
        waitUntil(() -> session.getSpaceManager().findLocationById(shed.getId()) == null);
        // Once the location is gone, the selection falls back to Harbour office.
        assertEquals("Harbour office", shownName());

        // The new name differs from the deleted one only in case, and the server answers with a
        // dialog offering to reactivate it.
        button(1, R.id.leftButton).performClick();
        type(R.id.locationName, "tool shed");
        type(R.id.locationKey, "hut");
        button(0, R.id.rightButton).performClick();
        waitUntil(() -> firstButtonReads(R.string.action_reactivate));
        String server = System.getProperty("nuba.server");
        // Port 1 on loopback has no listener, so the reactivation request fails and the dialog
        // offers Retry.
        System.setProperty("nuba.server", "http://127.0.0.1:1"); // the server can't be reached
        answerDialog();
        waitUntil(() -> firstButtonReads(R.string.action_retry));
        // The real server address is restored before Retry so the repeated reactivation reaches
        // it.
        System.setProperty("nuba.server", server);
        answerDialog(); // Retry repeats the reactivation
        waitUntil(() -> session.getSpaceManager().findLocationById(shed.getId()) != null);
        // The reactivated location keeps its stored name "Tool shed", not the lower-case name
        // typed in the form.
        assertEquals("Tool shed", shownName());
    }
}
