package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.util.ErrorDialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/** Issue 5: DialogUtil's dialogs and ErrorDialogs' texts, shown over the login screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void wrongCredentialsAskToLogInAgainAndTheButtonOpensTheLogin() {
        ApplicationSession.userPrefs.setPhone("5550001");
        ApplicationSession.userPrefs.setPassword("alpha1");
        ErrorDialogs.showErrorDialog(activity, ResponseCode.WRONG_CREDENTIALS, null, 0, null, null, null, null, null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.header_credentials), text(dialog, R.id.dialogHeaderText));
        assertEquals(activity.getString(R.string.error_login), text(dialog, R.id.dialogBodyText));
        assertEquals(activity.getString(R.string.action_ok), text(dialog, R.id.dialogOkButton));
        assertNull(ApplicationSession.userPrefs.getPassword());

        dialog.findViewById(R.id.dialogOkButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkErrorShowsItsOwnTextWithRetryAndClose() {
        AtomicBoolean retried = new AtomicBoolean();
        ErrorDialogs.showErrorDialog(activity, ResponseCode.NETWORK_ERROR, null, 0, "caller's text",
                activity.getString(R.string.action_retry), v -> retried.set(true), activity.getString(R.string.action_close), null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.header_networkerror), text(dialog, R.id.dialogHeaderText));
        assertEquals(activity.getString(R.string.error_network), text(dialog, R.id.dialogBodyText));
        assertEquals(activity.getString(R.string.action_close), text(dialog, R.id.dialogCancelButton));
        dialog.findViewById(R.id.dialogOkButton).performClick();
        assertTrue(retried.get());
        assertFalse(dialog.isShowing());
    }
}
