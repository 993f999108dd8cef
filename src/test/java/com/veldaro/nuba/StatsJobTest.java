/*
 * Exercises the stats tab. openStats opens the main tabs through MapJobTest.openTabs, selects
 * stats, and keeps the fragment and its sticky-header list. show optionally taps a tab button,
 * then waits until the list has an adapter of the expected simple class name with at least one
 * row. It flattens each row into its index followed by the bracketed texts of the TextViews inside
 * it, so tests can assert on plain strings. openDetails taps a row and returns the details layout
 * around R.id.statsUser. pull fires the refresh listener directly. Dialogs are checked and
 * answered through MapJobTest.answerDialog.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.veldaro.nuba.fragments.StatsFragment;
import com.veldaro.nuba.ui.UserStatusOrScheduleDetailsLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The stats tab: who is in and out, the schedule, my work stats, details and calls. */
public class StatsJobTest extends ServerTestBase {

    private NubaMainTabActivity activity;
    private StatsFragment stats;
    private StickyListHeadersListView list;

    private void openStats(String phone, String password) throws Exception {
        activity = MapJobTest.openTabs(phone, password);
        activity.selectTab("stats");
        stats = (StatsFragment) activity.getSupportFragmentManager().findFragmentByTag("stats");
        list = stats.getView().findViewById(R.id.statsListView);
    }

    /** Taps a tab button (0: none) and returns the rows' texts once the adapter has them. */
    private String show(int button, String adapter) throws Exception {
        // A button of 0 means no tap: the adapter already shown is read as it is.
        if (button != 0) stats.getView().findViewById(button).performClick();
        // The class name is part of the wait because the previous adapter may still be attached
        // with rows of its own right after the tap.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getClass().getSimpleName().equals(adapter)
                && list.getAdapter().getCount() > 0);
        StringBuilder rows = new StringBuilder();
        // Rows come from the wrapped list's adapter through getView(i, null, ...), so each row is
        // built fresh whatever is on screen. For example, row 1 with the texts A and B becomes
        // "1[A][B]".
        ListAdapter a = list.getWrappedList().getAdapter();
        for (int i = 0; i < a.getCount(); i++) rows.append(i).append(texts(a.getView(i, null, list.getWrappedList()))).append('\n');
        return rows.toString();
    }

    private static String texts(View v) {
        // The walk is depth first. A TextView gives its text in brackets, a ViewGroup joins its
        // children's results in order, and any other view gives nothing.
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Taps a row and returns the details view that replaces the list. */
    private View openDetails(int row) {
        // Only the position matters here; the view is null and the id is 0.
        list.getWrappedList().performItemClick(null, row, 0);
        View v = activity.findViewById(R.id.statsUser);
        while (!(v instanceof UserStatusOrScheduleDetailsLayout)) v = (View) v.getParent();
        return v;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Pulls the list down: the layout's refresh listener runs when the spinner settles (no animations run here). */
    private void pull() throws Exception {
        SwipeRefreshLayout swipe = stats.getView().findViewById(R.id.refresh_layout);
        // Without animations the spinner never settles, so the flag is set by hand and the private
        // mListener is read by reflection and called.
        swipe.setRefreshing(true);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The fragment clears the refreshing flag when its refresh ends, and that ends the wait.
        waitUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void globalAdminSeesWhoIsInWithDetailsAndCallsAColleague() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Space 1 is set before login, so the session works in that space.
        ApplicationSession.userPrefs.setSpaceId(1L);
        openStats("5550002", "bravo2");
        // The work adapter is shown first; the center button then switches the list to who is in
        // and out.
        show(0, "StatsWorkAdapter");
        String rows = show(R.id.centerButton, "StatsInOutAdapter");
        // Row 0 is the summary line. Colleague rows hold the name and then the location. Rows 1
        // and 3 are opened below by the same index.
        assertTrue(rows, rows.startsWith("0[One person is checked in right now]"));
        assertTrue(rows, rows.contains("1[Bo Dahl][Pier 3]"));
        assertTrue(rows, rows.contains("3[Anna Berg][Harbour office]"));

        View details = openDetails(1);
        assertEquals("Bo Dahl", text(details, R.id.statsUser));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.statsDetailMap)).getMapAsync(m -> map[0] = m);
        // Markers are added after the map is ready, so the test polls until there are two. The
        // first is titled with the colleague's location, and the camera centres on its latitude.
        waitUntil(() -> map[0] != null && map[0].getMarkers().size() == 2);
        assertEquals("Pier 3", map[0].getMarkers().get(0).getTitle());
        assertEquals(59.9052, map[0].getCameraPosition().target.latitude, 1e-6);
        // The left button closes the details and shows the list again.
        details.findViewById(R.id.leftButton).performClick();
        assertEquals(View.VISIBLE, stats.getView().getVisibility());

        details = openDetails(3);
        assertEquals("Inspection done", text(details, R.id.statsNoteText));
        // This colleague's row has a note but no position, so the no-position view is shown.
        assertEquals(View.VISIBLE, details.findViewById(R.id.statsDetailsNoPositionData).getVisibility());
        details.findViewById(R.id.rightButton).performClick();
        // The right button asks for confirmation, and the dialog names the colleague. The call
        // intent is checked afterwards, with a + before the number.
        assertTrue(MapJobTest.answerDialog().contains("Anna Berg"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+5550001", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void userSeesTheScheduleAndTheirWorkTimeAndMayNotRefreshTooOften() throws Exception {
        // a pager may hide the tab before its views exist
        new StatsFragment().setUserVisibleHint(false);
        openStats("5550003", "carl3");
        // For this user the in/out list is not offered, so the center button is invisible.
        assertEquals(View.INVISIBLE, stats.getView().findViewById(R.id.centerButton).getVisibility());
        String rows = show(0, "StatsWorkAdapter");
        assertTrue(rows, rows.startsWith("0[Today][0 h 0 min]"));
        assertTrue(rows, rows.contains("[This month][0 h 0 min]"));

        rows = show(R.id.rightButton, "ScheduleListAdapter");
        assertTrue(rows, rows.contains("[Pier 3][Bring the crane keys]"));
        assertTrue(rows, rows.contains("[Harbour office]"));
        // Finds the start of the row that contains "[Pier 3]": the last newline before it, plus
        // one. For example, in "3[Today]...\n4[Pier 3]..." the start lands on "4", and the digits
        // before the first bracket give the row index to open.
        String line = rows.substring(rows.lastIndexOf('\n', rows.indexOf("[Pier 3]")) + 1);
        View details = openDetails(Integer.parseInt(line.substring(0, line.indexOf('['))));
        assertEquals("Bring the crane keys", text(details, R.id.statsNoteText));
        details.findViewById(R.id.rightButton).performClick();
        assertTrue(MapJobTest.answerDialog().contains("Pier 3"));
        // Confirming the dialog starts navigation to the location's coordinates.
        assertEquals("google.navigation:q=59.905,10.735", shadowOf(activity).getNextStartedActivity().getData().toString());
        details.findViewById(R.id.leftButton).performClick();

        pull();
        // A pull this soon after the tab loaded is answered by a dialog whose text contains "10".
        assertTrue(MapJobTest.answerDialog().contains("10"));
    }

    @Test
    public void pullToRefreshShowsAColleagueWhoCheckedIn() throws Exception {
        openStats("5550001", "alpha1");
        assertTrue(show(0, "StatsInOutAdapter").startsWith("0[One person is checked in right now]"));

        // Checks another user in at location 11 by posting straight to the server, with basic
        // authentication and the header v set to 5. The server must answer 200.
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("nuba.server") + "/rest/status").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("v", "5");
        post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("5550003:carl3".getBytes(StandardCharsets.UTF_8)));
        post.setDoOutput(true);
        post.getOutputStream().write("{\"type\":\"IN\",\"locId\":11}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());

        // Waits ten seconds before pulling, because the previous test shows a pull soon after
        // loading is answered by a dialog.
        Thread.sleep(10000);
        pull();
        String rows = show(0, "StatsInOutAdapter");
        // After the refresh, the summary counts two people and the new check-in appears at its
        // location.
        assertTrue(rows, rows.startsWith("0[2 people are checked in right now]"));
        assertTrue(rows, rows.contains("[Carl Ek][Harbour office]"));
    }
}
