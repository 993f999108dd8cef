/*
 * Logs a user in through ServerTestBase, then launches NubaMainTabActivity with
 * IntentFactory.createTabIntent actions and checks what they do. The "note" action starts
 * NoteActivity once and leaves the session on the home tab. The "stats" action marks the stats tab
 * as selected in the session.
 */
package com.veldaro.nuba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.NoteActivity;
import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * IntentFactory's action intents, as shortcuts and notifications send them, handled by the main
 * tabs of a logged-in user, against the server stand-in.
 */
public class MainTabIntentTest extends ServerTestBase {

    private ApplicationSession session;

    /**
     * The accepted terms are recorded for the same phone number that logIn uses, and the
     * what's-new screen is marked as seen.
     */
    @Before
    public void logInAnna() {
        session = logIn("5550001", "alpha1");
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        ApplicationSession.userPrefs.markWhatsNewSeen();
    }

    @Test
    public void noteActionOpensTheNoteOnce() {
        ActivityController<NubaMainTabActivity> tabs = Robolectric.buildActivity(NubaMainTabActivity.class,
                IntentFactory.createTabIntent(session, "note")).setup();
        Intent next = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("home", session.getSelectedTab());
        // back from the note
        tabs.pause().resume();
        // getNextStartedActivity already consumed the first start, so null here means that
        // resuming did not open the note a second time.
        assertNull(shadowOf(tabs.get()).getNextStartedActivity());
    }

    @Test
    public void statsActionSelectsTheStatsTab() {
        Robolectric.buildActivity(NubaMainTabActivity.class,
                IntentFactory.createTabIntent(session, "stats")).setup();
        assertEquals("stats", session.getSelectedTab());
    }
}
