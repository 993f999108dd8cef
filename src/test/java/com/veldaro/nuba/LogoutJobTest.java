/*
 * Sets up a logged-in user with two spaces, a chosen space, accepted terms, a push token and a
 * space cache, then opens the main tabs with a password the server now refuses. The test waits
 * until the password is cleared and an error dialog with an OK button is showing. It then checks
 * that only the phone survives, and that OK goes back to LoginActivity and finishes the tabs.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.veldaro.nuba.android.model.NamedEntity;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.util.CacheStorage;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Credentials the server no longer takes log the user out and clear the user's data and cache. */
public class LogoutJobTest extends ServerTestBase {

    @Test
    public void refusedCredentialsLogOutAndClearTheUserData() throws Exception {
        // a user of two spaces who chose space 2; the password was changed on the server since
        ApplicationSession session = logIn("5550002", "old-password");
        // A MULTIPLE_SPACES response with spaces 1 and 2 is built by hand and passed to
        // handleResponse as if it came from the server; this is what writes the scache.sv file
        // checked below.
        RestResponse spaces = new RestResponse(300, null);
        spaces.setData(new ArrayList<>());
        for (long id = 1; id <= 2; id++) {
            NamedEntity space = new NamedEntity();
            space.setId(id);
            spaces.getData().add(space);
        }
        session.handleResponse(ResponseCode.MULTIPLE_SPACES, spaces);
        // Index 1 is the space with id 2.
        session.getSpaceManager().setSelectedSpace(spaces.getData().get(1));
        // Each of these preferences is filled in so the assertions after the logout can show which
        // ones get cleared.
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550002");
        ApplicationSession.userPrefs.markWhatsNewSeen();
        ApplicationSession.userPrefs.setPToken("push-token");
        assertTrue(CacheStorage.exists(session, "scache.sv"));

        // Opening the tabs makes the app contact the server with the old password, and the refusal
        // starts the logout.
        NubaMainTabActivity main = Robolectric.buildActivity(NubaMainTabActivity.class).setup().get();
        // Both conditions are needed: the password may be cleared before the dialog shows, and an
        // earlier dialog without an OK button may still be the latest one.
        waitUntil(() -> ApplicationSession.userPrefs.getPassword() == null && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogOkButton) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wrong phone number or password",
                ((TextView) dialog.findViewById(R.id.dialogBodyText)).getText().toString());
        // The phone is kept, while the space id, push token, session spaces and cache file are all
        // cleared.
        assertEquals("5550002", ApplicationSession.userPrefs.getPhone());
        assertNull(ApplicationSession.userPrefs.getSpaceId());
        assertNull(ApplicationSession.userPrefs.getPToken());
        assertNull(session.getSpaces());
        assertFalse(CacheStorage.exists(session, "scache.sv"));

        // Only the OK click moves to LoginActivity and finishes the tabs.
        dialog.findViewById(R.id.dialogOkButton).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
