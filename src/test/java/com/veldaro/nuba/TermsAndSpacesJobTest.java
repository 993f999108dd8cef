/*
 * Covers accepting the terms, the session's rules for clearing a changed user and for
 * multiple-spaces responses, and choosing or switching the space. The last test walks from login
 * to space selection, the terms and the main tabs by handing each started intent to the next
 * activity it builds. It checks that the chosen space in "iselS" reaches the user prefs and the
 * space's settings. nextName only peeks, so the started intent stays queued.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaro.nuba.android.model.NamedEntity;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Accepting the terms and choosing or switching the space, with the session rules they rest on. */
public class TermsAndSpacesJobTest extends ServerTestBase {

    private static String nextName(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void acceptingTheTermsStoresThePhoneThatLoggedIn() {
        logIn("5550001", "alpha1");
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // Accepting stores the logged-in phone, starts the main tabs and finishes the terms
        // screen.
        terms.findViewById(R.id.acceptTerms).performClick();
        assertEquals("5550001", ApplicationSession.userPrefs.getAcceptedTermsPhone());
        assertEquals(NubaMainTabActivity.class.getName(), nextName(terms));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void acceptedPhoneAndMultipleSpacesRules() {
        ApplicationSession session = logIn("5550001", "alpha1");
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        // The logged-in phone matches the accepted one, so the call returns false and keeps it.
        assertFalse(session.clearUserIfChanged());
        assertEquals("5550001", ApplicationSession.userPrefs.getAcceptedTermsPhone());
        logIn("5550003", "carl3");
        // A different phone is now logged in, so the call returns true and clears the accepted
        // phone. The next call returns true again, because a null accepted phone matches no login.
        assertTrue(session.clearUserIfChanged());
        assertNull(ApplicationSession.userPrefs.getAcceptedTermsPhone());
        assertTrue(session.clearUserIfChanged());

        RestResponse res = new RestResponse(300, "Choose a space");
        // Only a MULTIPLE_SPACES code with a non-empty list of spaces returns true and stores
        // them. A null response, an empty list, or another code all return false.
        assertFalse(session.handleResponse(ResponseCode.MULTIPLE_SPACES, null));
        res.setData(new ArrayList<>());
        assertFalse(session.handleResponse(ResponseCode.MULTIPLE_SPACES, res));
        NamedEntity space = new NamedEntity();
        space.setId(2L);
        res.getData().add(space);
        assertFalse(session.handleResponse(ResponseCode.WRONG_CREDENTIALS, res));
        // The refused call with another code leaves the spaces unset.
        assertNull(session.getSpaces());
        // Only this call stores the spaces, and the first one has id 2.
        assertTrue(session.handleResponse(ResponseCode.MULTIPLE_SPACES, res));
        assertEquals(Long.valueOf(2L), session.getSpaces().get(0).getId());
    }

    @Test
    public void severalSpacesAreChosenAtLoginAndSwitchedLater() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phoneField)).setText("5550002");
        ((EditText) login.findViewById(R.id.passwordField)).setText("bravo2");
        // This user has two spaces, so logging in against the server starts the selection with
        // "sst" set to "login".
        login.findViewById(R.id.loginButton).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent choose = shadowOf(login).getNextStartedActivity();
        assertEquals("login", choose.getStringExtra("sst"));

        // the login flow: the two spaces are listed; choosing without a pick is refused
        SelectSpaceActivity select = Robolectric.buildActivity(SelectSpaceActivity.class, choose).setup().get();
        ListView list = select.findViewById(R.id.selectList);
        assertEquals(2, list.getAdapter().getCount());
        // Confirming without a pick is refused with the must-choose dialog.
        select.findViewById(R.id.rightButton).performClick();
        assertEquals(select.getString(R.string.switch_mustChooseText),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogBodyText)).getText().toString());
        // Picking position 1 and confirming starts the terms with "iselS" set to 2.
        shadowOf(list).performItemClick(1);
        select.findViewById(R.id.rightButton).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2L, next.getLongExtra("iselS", 0));

        // the main tabs take the chosen space and fetch its status
        ApplicationSession session = ApplicationSession.getInstance();
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550002");
        ApplicationSession.userPrefs.markWhatsNewSeen();
        // The same intent, with its extras, is sent on to the main tabs as accepting the terms
        // would. Setup stores space 2 and fetches its status.
        next.setClass(session, NubaMainTabActivity.class);
        ActivityController<NubaMainTabActivity> main = Robolectric.buildActivity(NubaMainTabActivity.class, next).setup();
        waitUntil(() -> session.getCurrentStatus() != null);
        assertEquals(Long.valueOf(2L), ApplicationSession.userPrefs.getSpaceId());
        // Space 2 uses the "other" location type and has its position policy off.
        assertTrue(session.getSpaceManager().isLocationTypeOther());
        assertFalse(session.isPositionPolicyOn());

        // switching in the app asks for confirmation and the main tabs fetch the other space's status
        SelectSpaceActivity change = Robolectric.buildActivity(SelectSpaceActivity.class).setup().get();
        shadowOf((ListView) change.findViewById(R.id.selectList)).performItemClick(0);
        change.findViewById(R.id.rightButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogOkButton).performClick();
        next = shadowOf(change).getNextStartedActivity();
        assertEquals(NubaMainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, next.getLongExtra("iselS", 0));
        // The intent is delivered between pause and resume. The test then waits for space 1's
        // position policy to turn on.
        main.pause().newIntent(next).resume();
        waitUntil(() -> session.isPositionPolicyOn());
        assertFalse(session.getSpaceManager().isLocationTypeOther());
    }
}
