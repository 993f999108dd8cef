package com.veldaro.nuba.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.NoteActivity;
import com.veldaro.nuba.NubaMainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * IntentFactory's action intents, as shortcuts and notifications send them, handled by the main
 * tabs of a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabIntentTest {

    private ApplicationSession session;

    @Before
    public void logIn() {
        session = (ApplicationSession) RuntimeEnvironment.getApplication();
        ApplicationSession.userPrefs.setPhone("5550001");
        ApplicationSession.userPrefs.setPassword("secret");
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        ApplicationSession.userPrefs.markWhatsNewSeen();
    }

    @Test
    public void noteActionOpensTheNote() {
        NubaMainTabActivity activity = Robolectric.buildActivity(NubaMainTabActivity.class,
                IntentFactory.createTabIntent(session, "note")).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("home", session.getSelectedTab());
    }

    @Test
    public void statsActionSelectsTheStatsTab() {
        Robolectric.buildActivity(NubaMainTabActivity.class,
                IntentFactory.createTabIntent(session, "stats")).setup();
        assertEquals("stats", session.getSelectedTab());
    }
}
