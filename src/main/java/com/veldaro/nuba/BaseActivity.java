/*
 * Base activity that, on creation, takes the Application as the shared ApplicationSession, checks
 * that a device UUID can be obtained, runs the common ViewInflater setup and builds a
 * NetworkOpsHandler on the session's REST client. Subclasses reach the session, both preference
 * stores and the handler through the getters here. navigateTo starts a target activity and
 * finishes this one, optionally after clearing user data or asking for confirmation. onCreate must
 * assign appSession before the handler is built, because the handler takes its REST client from
 * the session.
 */
package com.veldaro.nuba;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.veldaro.nuba.util.AppPreferences;
import com.veldaro.nuba.util.DeviceInfo;
import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.NetworkOpsHandler;
import com.veldaro.nuba.util.UserPreferences;
import com.veldaro.nuba.util.ViewInflater;

import java.util.UUID;

/**
 * base nuba Activity holding the application session and a network operations handler
 */
public abstract class BaseActivity extends androidx.fragment.app.FragmentActivity {

    /**
     * Set in onCreate from getApplication(); null before onCreate runs.
     */
    ApplicationSession appSession;
    /**
     * Built at the end of onCreate, so getHelper() returns null until then.
     */
    NetworkOpsHandler actionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSession = (ApplicationSession) getApplication();
        setupUuid();
        ViewInflater.setupActivity(this);
        actionHandler = new NetworkOpsHandler(this, appSession.getRestClient());
    }

    public AppPreferences getSettingsStore() {
        return ApplicationSession.getUserPrefs();
    }

    public UserPreferences getLocalStore() {
        return ApplicationSession.getDataStore();
    }

    /**
     * True only when an accepted-terms phone is stored and equals the session's user name; a null
     * stored value gives false, and a null user name also gives false because equals(null) is
     * false.
     */
    boolean isCurrentUser() {
        String currentPhone = appSession.getUserName();
        String acceptedTermsPhone = ApplicationSession.userPrefs.getAcceptedTermsPhone();
        return (acceptedTermsPhone != null) &&
                acceptedTermsPhone.equals(currentPhone);
    }

    /**
     * Same as the six-argument form with the slide transition turned on.
     */
    public void navigateTo(final boolean checkPwForLogout, boolean askForConfirmation,
                           int header, String message, final Class target) {
        navigateTo(checkPwForLogout, askForConfirmation, header, message, target, true);
    }

    void navigateTo(final boolean checkPwForLogout, boolean askForConfirmation,
                    int header, String message, final Class target, boolean transition) {

        // User data is cleared before any dialog is shown, so it happens ahead of the navigation
        // itself.
        if (checkPwForLogout) {
            appSession.clearUserData(false, "SwitchToAnotherActivity");
        }

        // ask for confirmation dialog
        if (askForConfirmation) {
            // On the confirmed path the slide transition is always applied, whatever the
            // transition flag says.
            com.veldaro.nuba.util.DialogUtil.showDialog(this, header, message,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getApplicationContext(), target));
                            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                            finish();
                        }
                    }
            );
        } else {
            startActivity(new Intent(getApplicationContext(), target));
            // The activity is finished after starting the target, so Back does not return here.
            if (transition)
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
            finish();
        }
    }

    public ApplicationSession getAppSession() {
        return appSession;
    }

    /**
     * A missing UUID does not stop onCreate: the error dialog only finishes the activity when its
     * button is tapped, and the handler is still created.
     */
    private void setupUuid() {

        DeviceInfo uuidFactory = null;
        UUID deviceUUID = null;

        // Any exception from DeviceInfo is only logged and leaves deviceUUID null, which leads to
        // the error dialog below.
        try {
            uuidFactory = DeviceInfo.getInstance();
            deviceUUID = uuidFactory.getDeviceUuid(this.getApplicationContext());
        } catch (Exception pe) {
            Log.d("LN_nubaActivity", "setupUuid;creating UuidFactory;" + pe.toString());
        }

        if (deviceUUID == null) {
            com.veldaro.nuba.util.DialogUtil.showDialog(this, R.string.header_unexpectederror,
                    "no uuid available, won't work",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }
            );
        } else {
            Logger.log("LN_nubaActivity", "setupUuid;deviceUUID;" + deviceUUID.toString());
        }
    }

    public NetworkOpsHandler getHelper() {
        return actionHandler;
    }
}
