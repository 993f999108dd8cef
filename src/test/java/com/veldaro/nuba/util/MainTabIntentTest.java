package com.veldaro.nuba.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.NoteActivity;
import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * IntentFactory's action intents, as shortcuts and notifications send them, handled by the main
 * tabs of a logged-in user, against the server stand-in.
 */
public class MainTabIntentTest extends ServerTestBase {

    private ApplicationSession session;

    @Before
    public void logInAnna() {
        session = logIn("5550001", "alpha1");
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
