/*
 * Runs the status request with login credentials and no account id, under a credential-check
 * dialog. Before the base delivery, a WRONG_CREDENTIALS failure with no message gets the localized
 * login error.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.util.DialogUtil;

/**
 * Same as StatusTask except for the progress dialog and deliverResult(),
 * which sets the login error message for ResponseCode.WRONG_CREDENTIALS
 * when no other message is set.
 */
public class LoginTask extends StatusTask {

    public LoginTask(ApplicationSession session, Activity activity, TaskListener<CheckinStatus> callback, String username, String password) {
        super(session, activity, callback, username, password, null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This runs after StatusTask.onPreExecute, which has already made its own showProgress
        // call.
        DialogUtil.showProgress(activity.get(), ResourceStrings.getVerifyCredentialsHeader(), ResourceStrings.getVerifyCredentials(),
                null);
    }

    @Override
    protected void deliverResult(Void nothing) {
        // Example: a WRONG_CREDENTIALS failure with a null message reaches onError with the login
        // error text, while an existing message is kept.
        if (status == ResponseCode.WRONG_CREDENTIALS && errorMessage == null) {
            errorMessage = ResourceStrings.getLoginError();
        }
        super.deliverResult(nothing);
    }

    @Override protected void onPostExecute(Object object) {
        // Routes completion through the override above, which then calls the inherited delivery.
        deliverResult((Void) object);
    }
}
