/*
 * Checks the home tab's labels for a checked-in user and for a new user. home and text are shared
 * with other test classes. home logs in, marks the terms and what's new as seen for that phone,
 * stores the space id (null is allowed), builds the main tabs and blocks until the session holds
 * the location list.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


/** The home tab shows the status, location, timer, last event and note, or a welcome for a new user. */
public class HomeJobTest extends ServerTestBase {

    /** Opens the main tabs for a logged-in user who accepted the terms and saw what's new; waits for the locations. */
    static ActivityController<NubaMainTabActivity> home(String phone, String password, Long spaceId) throws Exception {
        logIn(phone, password);
        ApplicationSession.userPrefs.setAcceptedTermsPhone(phone);
        ApplicationSession.userPrefs.markWhatsNewSeen();
        ApplicationSession.userPrefs.setSpaceId(spaceId);
        ActivityController<NubaMainTabActivity> controller = Robolectric.buildActivity(NubaMainTabActivity.class).setup();
        // Returns only after the locations have arrived, so callers can open the picker or read
        // location labels at once.
        waitUntil(() -> ApplicationSession.getInstance().getLocations() != null);
        return controller;
    }

    static String text(NubaMainTabActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void checkedInUserSeesStatusPlaceTimerAndNote() throws Exception {
        // Logging in first lets the note be stored for this user before home logs in again and
        // builds the screen.
        logIn("5550002", "bravo2");
        ApplicationSession.getInstance().setNote("Crane keys in the office");
        NubaMainTabActivity activity = home("5550002", "bravo2", 1L).get();

        assertEquals("Checked in", text(activity, R.id.status));
        assertEquals("Pier 3", text(activity, R.id.location));
        // Seconds vary with the time the run takes, so only the hours and minutes are fixed, with
        // an optional leading zero.
        assertTrue(text(activity, R.id.time), text(activity, R.id.time).matches("0?3:00:\\d\\d")); // 3 h since the check-in
        // Only the clock at the end of the label is checked, as two digits, a colon and two
        // digits.
        assertTrue(text(activity, R.id.timeWhen), text(activity, R.id.timeWhen).matches(".*\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noteLayout).getVisibility());
        assertEquals("Crane keys in the office", text(activity, R.id.noteContents));
        assertEquals("CHECK OUT", text(activity, R.id.checkInButton));
        assertEquals(View.GONE, activity.findViewById(R.id.mainWelcome).getVisibility());
    }

    @Test
    public void newUserIsWelcomedAndAskedToChooseALocation() throws Exception {
        // A null space id gives a new user who has no location yet.
        NubaMainTabActivity activity = home("5550003", "carl3", null).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainWelcome).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainInfo).getVisibility());
        assertEquals("Tap to choose a location", text(activity, R.id.locationSelectText));
    }
}
