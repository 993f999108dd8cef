package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import android.app.Dialog;

import com.veldaro.nuba.android.model.CheckType;

import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: check in and out. */
public class CheckInJobTest extends ServerTestBase {

    static NubaMainTabActivity home(String phone, String password) throws Exception {
        logIn(phone, password);
        ApplicationSession.userPrefs.setAcceptedTermsPhone(phone);
        ApplicationSession.userPrefs.markWhatsNewSeen();
        NubaMainTabActivity activity = Robolectric.buildActivity(NubaMainTabActivity.class).setup().get();
        waitUntil(() -> ApplicationSession.getInstance().getSpaces() != null);
        return activity;
    }

    @Test
    public void checkInAndOutWithoutPosition() throws Exception {
        NubaMainTabActivity activity = home("5550001", "alpha1");
        ApplicationSession session = ApplicationSession.getInstance();
        activity.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> session.isSpaceSet());
        System.out.println("STATUS " + ((TextView) activity.findViewById(R.id.status)).getText() + " " + session.getCurrentStatus());
        Thread.sleep(1100);
        activity.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> !session.isSpaceSet());
        System.out.println("STATUS " + ((TextView) activity.findViewById(R.id.status)).getText() + " " + session.getCurrentStatus());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d != null && d.isShowing()));
    }

    static SelectLocationFragment picker(NubaMainTabActivity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            for (androidx.fragment.app.Fragment g : f.getChildFragmentManager().getFragments()) System.out.println("CHILD " + g);
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        return (SelectLocationFragment) activity.getSupportFragmentManager().findFragmentByTag("main");
    }

    @Test
    public void checkInWithPosition() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(59.9501); loc.setLongitude(10.8001); loc.setAccuracy(12);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(loc);
        logIn("5550002", "bravo2");
        ApplicationSession.userPrefs.setSpaceId(2L);
        NubaMainTabActivity activity = home("5550002", "bravo2");
        ApplicationSession session = ApplicationSession.getInstance();
        System.out.println("WELCOME " + activity.findViewById(R.id.mainWelcome).getVisibility() + " sel " + ((TextView) activity.findViewById(R.id.locationSelectText)).getText());
        activity.findViewById(R.id.locationSelectText).performClick();
        SelectLocationFragment pick = picker(activity);
        ListView list = pick.getView().findViewById(R.id.locationsList);
        System.out.println("LIST " + list.getCount());
        shadowOf(list).performItemClick(0);
        pick.getView().findViewById(R.id.rightButton).performClick();
        waitUntil(() -> session.isSpaceSet());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d != null && d.isShowing()) + " " + ((TextView) d.findViewById(R.id.dialogBodyText)).getText());
        System.out.println("STATUS " + ((TextView) activity.findViewById(R.id.status)).getText() + " " + session.getCurrentStatus().getLat());
        Thread.sleep(1100);
        activity.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof com.veldaro.nuba.ui.MessageDialog);
        Dialog e = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + e + " " + ((TextView) e.findViewById(R.id.dialogBodyText)).getText());
    }
}
