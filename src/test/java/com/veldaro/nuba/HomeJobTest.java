package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 6: the home tab. */
public class HomeJobTest extends ServerTestBase {

    @Test
    public void homeShowsStatus() throws Exception {
        logIn("5550001", "alpha1");
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        ApplicationSession.userPrefs.markWhatsNewSeen();
        NubaMainTabActivity activity = Robolectric.buildActivity(NubaMainTabActivity.class).setup().get();
        waitUntil(() -> ApplicationSession.getInstance().getCurrentStatus() != null);
        waitUntil(() -> ApplicationSession.getInstance().getSpaces() != null);
        TextView status = activity.findViewById(R.id.status);
        System.out.println("STATUS " + status.getText() + " loc " + ((TextView) activity.findViewById(R.id.location)).getText()
            + " sel " + ((TextView) activity.findViewById(R.id.locationSelectText)).getText()
            + " when " + ((TextView) activity.findViewById(R.id.timeWhen)).getText()
            + " time " + ((TextView) activity.findViewById(R.id.time)).getText());
    }
}
