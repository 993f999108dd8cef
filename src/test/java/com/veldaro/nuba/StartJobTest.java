/*
 * Checks where the launcher sends the user and the five tabs it builds. launchAndFollow builds the
 * main tab activity, expects it to finish, and returns the class of the activity it started
 * instead. The first test changes one condition at a time to show the order of the checks: Play
 * services first, then the login, then the terms. The second test accepts the terms, selects each
 * tab, and checks that what's new is started on the first start but not on the next resume.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TabHost;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start (the launcher's checks and its five tabs), and what's new, shown once. */
public class StartJobTest extends ServerTestBase {

    private static String launchAndFollow() {
        NubaMainTabActivity activity = Robolectric.buildActivity(NubaMainTabActivity.class).setup().get();
        // Whenever a check fails, the activity finishes itself, and the next started activity
        // names the screen it redirects to.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherChecksPlayServicesThenLoginThenTerms() {
        ApplicationSession session = ApplicationSession.getInstance();
        logIn("5550001", "alpha1");
        // Services are missing while the user is logged in but the terms are unaccepted, and the
        // result is still the missing-services screen. So this check runs before the other two.
        GoogleApiAvailability.setAvailability(session, ConnectionResult.SERVICE_MISSING);
        assertEquals(HandleMissingPlayServicesActivity.class.getName(), launchAndFollow());

        GoogleApiAvailability.setAvailability(session, ConnectionResult.SUCCESS);
        // With services available and the terms still unaccepted, the terms screen follows.
        assertEquals(TermsActivity.class.getName(), launchAndFollow());

        // The terms are still unaccepted, yet a missing password leads to login, so the login
        // check comes before the terms check.
        ApplicationSession.userPrefs.setPassword(null);
        assertEquals(LoginActivity.class.getName(), launchAndFollow());
    }

    @Test
    public void acceptedUserGetsFiveTabsAndWhatsNewOnce() throws Exception {
        ApplicationSession session = logIn("5550001", "alpha1");
        // onCreate built the helpers and the notification channels
        assertFalse(((NotificationManager) session.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannels().isEmpty());
        // Accepting with the logged-in phone is what lets the activity stay open instead of
        // redirecting to the terms.
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");

        ActivityController<NubaMainTabActivity> controller = Robolectric.buildActivity(NubaMainTabActivity.class).setup();
        NubaMainTabActivity activity = controller.get();
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        // Robolectric's TabHost keeps the tabs itself: each tag is looked up and selected
        for (String tag : new String[] {"home", "map", "stats", "settings", "help"}) {
            assertNotNull(shadowOf(tabHost).getSpecByTag(tag));
            tabHost.setCurrentTabByTag(tag);
            // Selecting a tag must also make that tab's fragment visible.
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag(tag).isVisible());
        }
        // What's new was not marked seen, so it is the activity started from the first start.
        assertEquals(WhatsNewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // back from what's new: no second showing, the status is fetched instead
        controller.pause().resume();
        // After pause and resume, which stand for coming back from what's new, nothing new is
        // started. The status is fetched and the activity stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitUntil(() -> session.getCurrentStatus() != null);
        assertFalse(activity.isFinishing());
    }
}
