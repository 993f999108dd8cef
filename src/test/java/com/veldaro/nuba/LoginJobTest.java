/*
 * Drives LoginActivity through its phone and password fields and login button under Robolectric. A
 * successful login stores the phone with its separators removed and starts TermsActivity. Empty
 * input and an unreachable server each show a message in the latest dialog. A refused password
 * shows the server's own text and stores no phone.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.veldaro.nuba.server.NubaServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Log in with phone and password. */
public class LoginJobTest extends ServerTestBase {

    /**
     * A new activity is built on every call, and the click only starts the login, so callers wait
     * for its outcome themselves.
     */
    private LoginActivity typeAndLogIn(String phone, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phoneField)).setText(phone);
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void rightPasswordSavesTheLoginAndOpensTheTerms() throws Exception {
        LoginActivity activity = typeAndLogIn("555 00-01", "alpha1");
        // Peeking leaves the intent in place so getNextStartedActivity can still take it on the
        // next line.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5550001", ApplicationSession.userPrefs.getPhone());
    }

    /**
     * Returns an empty string instead of null while no dialog or no body text exists, so the
     * equals checks in waitUntil can run before the dialog appears.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView body = dialog == null ? null : dialog.findViewById(R.id.dialogBodyText);
        return body == null ? "" : body.getText().toString();
    }

    @Test
    public void emptyFieldIsTold() {
        LoginActivity activity = typeAndLogIn("5550001", "");
        assertEquals(activity.getString(R.string.error_login), dialogText());
        // A phone made only of separators is treated like an empty field and gets the same
        // message.
        typeAndLogIn(" - ", "alpha1");
        assertEquals(activity.getString(R.string.error_login), dialogText());
    }

    @Test
    public void lostServerGivesTheNetworkMessage() throws Exception {
        // With the server stopped, the login request cannot connect, which gives the network
        // error.
        NubaServer.stop();
        LoginActivity activity = typeAndLogIn("5550001", "alpha1");
        String message = activity.getString(R.string.error_network);
        waitUntil(() -> message.equals(dialogText()));
        // Null means the failed login started no other activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsTold() throws Exception {
        typeAndLogIn("5550001", "wrong");
        // the server's message stands before the app's own
        waitUntil(() -> "Wrong phone number or password".equals(dialogText()));
        // The refused login leaves the stored phone unset.
        assertEquals(null, ApplicationSession.userPrefs.getPhone());
    }
}
