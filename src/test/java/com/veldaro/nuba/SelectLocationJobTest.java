/*
 * Drives the location picker that the home tab opens under the fragment tag "main", reading its
 * list rows and group spinner. One test checks that a chosen group narrows the list and is still
 * selected when the picker reopens. The other sets the device position, switches the list to
 * nearest places, requires a choice before confirming, and checks that the check-in carries the
 * device's fix.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

/** The location picker of the home tab: list, group filter, nearest places, at least one choice. */
public class SelectLocationJobTest extends ServerTestBase {

    static SelectLocationFragment picker(NubaMainTabActivity activity) {
        // The picker replaces the fragment under tag "main", so a fresh instance is looked up each
        // time the picker opens.
        return (SelectLocationFragment) activity.getSupportFragmentManager().findFragmentByTag("main");
    }

    static String rows(SelectLocationFragment picker) {
        ListView list = picker.getView().findViewById(R.id.locationsList);
        StringBuilder names = new StringBuilder();
        // Rows are joined with ", " from each item's toString, so three rows give "A, B, C".
        for (int i = 0; i < list.getCount(); i++) names.append(i > 0 ? ", " : "").append(list.getItemAtPosition(i));
        return names.toString();
    }

    @Test
    public void groupFilterNarrowsTheListAndIsKeptForTheNextPick() throws Exception {
        NubaMainTabActivity activity = HomeJobTest.home("5550001", "alpha1", null).get();
        ApplicationSession session = ApplicationSession.getInstance();

        CheckInJobTest.tap(activity, R.id.locationSelectText);
        SelectLocationFragment picker = picker(activity);
        waitUntil(() -> rows(picker).equals("Harbour office, Pier 3, Planning meeting"));
        Spinner groups = picker.getView().findViewById(R.id.spinner);
        // The spinner's first entry is "All groups", followed by the two groups.
        assertEquals("All groups, Office team, Pier team", groups.getAdapter().getItem(0) + ", "
                + groups.getAdapter().getItem(1) + ", " + groups.getAdapter().getItem(2));

        ListView list = picker.getView().findViewById(R.id.locationsList);
        // Position 0, the current place, is checked when the picker opens.
        assertEquals(0, list.getCheckedItemPosition()); // the current place is chosen at first

        // Index 1 selects Office team, which leaves only its two locations.
        groups.setSelection(1);
        waitUntil(() -> rows(picker).equals("Harbour office, Planning meeting"));
        CheckInJobTest.pick(activity, "Planning meeting");
        // Picking Planning meeting checks in at location 13.
        waitUntil(() -> session.isCheckedIn() && session.getCurrentStatus().getLocId() == 13L);

        // The change button reopens the picker, which still filters on Office team.
        CheckInJobTest.tap(activity, R.id.changeButton);
        SelectLocationFragment again = picker(activity);
        waitUntil(() -> rows(again).equals("Harbour office, Planning meeting"));
        assertEquals("Office team", ((Spinner) again.getView().findViewById(R.id.spinner)).getSelectedItem().toString());
    }

    @Test
    public void nearestPlacesComeFromThePositionAndTheFixGoesWithTheCheckIn() throws Exception {
        // The device fix is set before the tabs open.
        CheckInJobTest.deviceAt(59.9051, 10.7351);
        NubaMainTabActivity activity = HomeJobTest.home("5550001", "alpha1", null).get();
        ApplicationSession session = ApplicationSession.getInstance();

        CheckInJobTest.tap(activity, R.id.locationSelectText);
        SelectLocationFragment picker = picker(activity);
        Button nearest = picker.getView().findViewById(R.id.centerButton);
        nearest.performClick();
        waitUntil(() -> rows(picker).equals("Pier 3, Harbour office")); // nearest first, no place without a position
        // In nearest mode the button switches its label to "All locations".
        assertEquals("All locations", nearest.getText().toString());

        nearest.performClick(); // back to all, none chosen
        waitUntil(() -> rows(picker).equals("Harbour office, Pier 3, Planning meeting"));
        picker.getView().findViewById(R.id.rightButton).performClick();
        // Confirming with nothing chosen shows this message.
        assertEquals("Please choose at least 1 location.", CheckInJobTest.dialogText());

        nearest.performClick();
        waitUntil(() -> rows(picker).startsWith("Pier 3"));
        picker.getView().findViewById(R.id.rightButton).performClick(); // the nearest is chosen
        waitUntil(session::isCheckedIn);
        assertEquals(12L, (long) session.getCurrentStatus().getLocId());
        // The check-in carries the device's latitude, 59.9051, not the stored position of Pier 3.
        assertEquals(59.9051, session.getCurrentStatus().getLat(), 1e-6);
    }
}
