/*
 * Routes an error by response code. The activity's helper gets the first chance through
 * showResponseDialog. Otherwise a generic two-button dialog from DialogUtil is shown with the
 * resolved message and title.
 */
package com.veldaro.nuba.util;

import android.app.Activity;
import android.view.View;

import com.veldaro.nuba.BaseActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;

/**
 * Error dialogs for a response code, with the actions the caller passes in.
 */
public class ErrorDialogs {

    /**
     * Codes with a message of their own (credentials, network, system, positioning) take it from
     * the activity's NetworkOpsHandler; any other shows the caller's or the server's message. A
     * title of 0 keeps the per-code title. Without button texts the dialog offers OK.
     */
    public static void showErrorDialog(Activity activity, ResponseCode code, RestResponse response, int titleRes,
                                       String message, String posText, View.OnClickListener posListener,
                                       String negText, View.OnClickListener negListener) {
        // With no button texts, the positive button gets OK, so the dialog always has a way to
        // close.
        if (posText == null && negText == null) {
            posText = activity.getString(R.string.action_ok);
        }
        // The caller's message wins, then the response's, then null.
        String msg = message != null ? message : response != null ? response.getMessage() : null;
        // The activity must be a BaseActivity; a true result means the helper showed its own
        // dialog for this code.
        if (((BaseActivity) activity).getHelper().showResponseDialog(code, msg, titleRes, posText, posListener,
                negText, negListener)) {
            return;
        }
        // A null message falls back to the unknown-error text, and a title of 0 or less to the
        // unexpected-error header.
        DialogUtil.showDialog(activity, titleRes > 0 ? titleRes : R.string.header_unexpectederror,
                msg != null ? msg : activity.getString(R.string.error_unknown),
                posListener, posText, negListener, negText);
    }
}
