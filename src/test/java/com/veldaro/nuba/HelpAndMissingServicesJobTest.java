/*
 * Opens the help tab and the screens shown when Google services or Maps are missing, and checks
 * their texts, loaded pages and started intents. openTab logs in, marks the terms and what's new
 * as seen, builds the main tab activity, switches its TabHost to a tag and returns the fragment
 * added under that tag. The Play services case installs a Maps package and sets the availability
 * that GoogleApiAvailability reports before the screen is built.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.veldaro.nuba.fragments.MissingServicesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


/** The help tab, and missing Play services. */
public class HelpAndMissingServicesJobTest extends ServerTestBase {


    /** The main tabs of a logged-in user who accepted the terms, with the given tab chosen. */
    private static Fragment openTab(String tag) {
        logIn("5550001", "alpha1");
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        ApplicationSession.userPrefs.markWhatsNewSeen();
        NubaMainTabActivity activity = Robolectric.buildActivity(NubaMainTabActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void helpTabShowsEachPageInItsWebView() {
        View help = openTab("help").getView();
        TextView title = help.findViewById(R.id.helpTitle);
        // The WebView is found as the first child of helpLayout and not by an id.
        WebView web = (WebView) ((android.view.ViewGroup) help.findViewById(R.id.helpLayout)).getChildAt(0);
        assertEquals("Help", title.getText().toString());
        assertEquals("https://app.example/help/general", shadowOf(web).getLastLoadedUrl());

        // The center and right buttons change the page; the title and the loaded URL must change
        // together.
        help.findViewById(R.id.centerButton).performClick();
        assertEquals("FAQ", title.getText().toString());
        assertEquals("https://app.example/help/faq", shadowOf(web).getLastLoadedUrl());

        help.findViewById(R.id.rightButton).performClick();
        assertEquals("Contact", title.getText().toString());
        assertEquals("https://app.example/help/contact", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void missingPlayServicesOffersTheInstallAndMovesOnOnceThere() {
        ApplicationSession session = ApplicationSession.getInstance();
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(session.getPackageManager()).installPackage(maps);
        // SERVICE_MISSING makes the screen offer the install, with "Install" in both the text and
        // the button.
        GoogleApiAvailability.setAvailability(session, ConnectionResult.SERVICE_MISSING);

        ActivityController<HandleMissingPlayServicesActivity> controller =
                Robolectric.buildActivity(HandleMissingPlayServicesActivity.class).setup();
        HandleMissingPlayServicesActivity activity = controller.get();
        assertEquals(session.getString(R.string.system_playInstallOrUpdateNeeded, "Install"),
                ((TextView) activity.findViewById(R.id.missingServicesText)).getText().toString());
        Button install = activity.findViewById(R.id.missingServicesButton);
        assertEquals("Install", install.getText().toString());
        install.performClick();
        Intent store = shadowOf(session).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());
        // Once the store intent has been taken, no other activity is started, so the screen stays
        // open.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // back from the store with Play services installed: on to the login
        GoogleApiAvailability.setAvailability(session, ConnectionResult.SUCCESS);
        // Pausing and resuming makes the screen check availability again; with SUCCESS it moves on
        // to LoginActivity.
        controller.pause().resume();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapTabOfADeviceWithoutMapsTellsWhy() {
        Fragment map = openTab("map");
        assertTrue(map instanceof MissingServicesFragment);
        assertEquals(ApplicationSession.getInstance().getString(R.string.system_mapsNotInstalled),
                ((TextView) map.getView().findViewById(R.id.missingServicesText)).getText().toString());
        // The button is INVISIBLE rather than GONE, so it keeps its space in the layout while
        // offering no action.
        assertEquals(View.INVISIBLE, map.getView().findViewById(R.id.missingServicesButton).getVisibility());
    }
}
