/*
 * Checks the ongoing status notification and the dynamic launcher shortcuts as the status changes.
 * The @Before logs a user in, sets space 1, marks the terms and what's new as done, and turns on
 * the checked-in icon, so opening the main activity fetches the status without redirects.
 * Shortcuts are read from ShortcutManager, sorted by rank and joined by id. The notification is
 * read by its id from the shadow NotificationManager. Tests open the main activity with the
 * intents of shortcuts or notifications and assert what it does.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import androidx.fragment.app.Fragment;

import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.PresenceState;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.EventSource;
import com.veldaro.nuba.util.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** The ongoing status notification, the launcher shortcuts that follow the status, and their intents. */
public class StatusNotificationJobTest extends ServerTestBase {

    private ApplicationSession session;

    /** Bo is checked in at Pier 3 in space 1 and has the status notification switched on. */
    @Before
    public void logInBo() {
        session = logIn("5550002", "bravo2");
        ApplicationSession.userPrefs.setSpaceId(1L);
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550002");
        ApplicationSession.userPrefs.markWhatsNewSeen();
        // The checked-in icon is switched on so that the first test can expect the status
        // notification.
        ApplicationSession.getDataStore().setShowCheckedInIcon(true);
    }


    private List<ShortcutInfo> shortcuts() {
        List<ShortcutInfo> list = new ArrayList<>(session.getSystemService(ShortcutManager.class).getDynamicShortcuts());
        // Sorting by rank gives a fixed order, for example "out,ch,n,st" while checked in.
        list.sort(Comparator.comparingInt(ShortcutInfo::getRank));
        return list;
    }

    private String ids() {
        return shortcuts().stream().map(ShortcutInfo::getId).collect(Collectors.joining(","));
    }

    private Notification statusNotification() {
        // The status notification is looked up by id -99; the result is null while none is shown.
        return shadowOf(session.getSystemService(NotificationManager.class)).getNotification(-99);
    }

    private static NubaMainTabActivity open(Intent intent) {
        return Robolectric.buildActivity(NubaMainTabActivity.class, intent).setup().get();
    }

    @Test
    public void checkedInShowsTheNotificationAndShortcutsFollowTheStatus() throws Exception {
        open(null);
        waitUntil(() -> statusNotification() != null);
        Notification status = statusNotification();
        assertEquals("You are checked in at Pier 3", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The flags must be exactly ongoing plus no-clear, with no others set.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, status.flags);
        assertEquals("out,ch,n,st", ids());

        // the user taps the check-out shortcut
        open(shortcuts().get(0).getIntent());
        waitUntil(() -> statusNotification() == null);
        assertEquals("in,inl,st", ids());
        // The second shortcut, "inl", carries the check-in type, location 12 and the SHORTCUT
        // source in its extras.
        Intent again = shortcuts().get(1).getIntent();
        assertEquals(CheckType.IN.name(), again.getStringExtra("rtype"));
        assertEquals(12L, again.getLongExtra("lid", -1));
        assertEquals(EventSource.SHORTCUT.name(), again.getStringExtra("source"));
    }

    @Test
    public void theLastLocationJoinsTheCheckInShortcutsOnceTheStatusIsIn() throws Exception {
        // Anna, checked out of Harbour office: before her status is in, the set has two shortcuts
        session = logIn("5550001", "alpha1");
        ApplicationSession.userPrefs.setSpaceId(null);
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        // Posting a checked-out presence with no location, before any status is fetched, yields
        // only two shortcuts.
        EventBusHelper.getInstance().post(new PresenceState(false, null));
        assertEquals("in,st", ids());
        open(null);
        // Once the fetched status is in, "inl" joins the set between "in" and "st".
        waitUntil(() -> ids().equals("in,inl,st"));
    }

    @Test
    public void reminderWithoutSourceChecksOut() throws Exception {
        // An OUT request with no "source" extra still checks the user out.
        open(new Intent(session, NubaMainTabActivity.class).putExtra("rtype", CheckType.OUT.name()));
        waitUntil(() -> !session.isCheckedIn());
    }

    @Test
    public void notificationAndShortcutIntentsOpenTheirPlaces() throws Exception {
        // an event notification: "as" and "aid" open the stats tab
        Intent event = new Intent(session, NubaMainTabActivity.class).putExtra("as", 1).putExtra("aid", 77L);
        // The "as" and "aid" extras make the activity select the stats tab.
        open(event);
        assertEquals("stats", session.getSelectedTab());

        // the change shortcut opens the location selector in its mode
        NubaMainTabActivity activity = open(IntentFactory.createTabIntent(session, "change"));
        Fragment selector = activity.getSupportFragmentManager().findFragmentByTag("main");
        assertNotNull(selector);
        assertEquals(1, selector.getArguments().getInt("ptype"));
        assertEquals("home", session.getSelectedTab());
    }
}
