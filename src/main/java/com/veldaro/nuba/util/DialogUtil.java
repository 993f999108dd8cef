/*
 * Every show method builds a dialog and passes it to open. open dismisses the dialog held in the
 * static field, then records and shows the new one. The overloads funnel into two builders: the
 * single-OK message dialog and the two-button dialog. A button click, or dismissDialog, closes the
 * current dialog and clears the field. Dialogs are shown and dismissed here, so calls belong on
 * the UI thread.
 */
package com.veldaro.nuba.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.ui.LocationInfoDialog;
import com.veldaro.nuba.ui.MessageDialog;
import com.veldaro.nuba.ui.ProgressDialog;

/**
 * Shows the app's dialogs one at a time: opening one closes the one shown before, and
 * dismissDialog closes whichever is shown.
 */
public class DialogUtil {

    /**
     * The one dialog open knows of. One closed another way, such as with the back key, stays here
     * until the next open or dismissDialog, which then finds isShowing false and only clears it.
     */
    private static Dialog dialog;

    /**
     * Message with an OK button that only closes it. The text may hold links.
     */
    public static void showDialog(Activity activity, String title, CharSequence message) {
        MessageDialog d = new MessageDialog(activity);
        d.setHeaderText(title);
        // Wrapping in SpannableString keeps the spans of a styled CharSequence, such as getText
        // output, so links in resource text survive.
        d.setLinkBodyText(new SpannableString(message));
        open(d);
    }

    public static void showDialog(Activity activity, int titleRes, CharSequence message) {
        // A titleRes of 0 gives a dialog with no header, through title().
        showDialog(activity, title(activity, titleRes), message);
    }

    public static void showDialog(Activity activity, int titleRes, int messageRes) {
        showDialog(activity, titleRes, activity.getString(messageRes));
    }

    /**
     * One OK button that closes the dialog, then runs the action.
     */
    public static void showDialog(Activity activity, int titleRes, String message, View.OnClickListener okListener) {
        // negText is null, so the cancel button is hidden and only OK shows.
        showDialog(activity, titleRes, message, okListener, activity.getString(R.string.action_ok), null, null);
    }

    /**
     * Two buttons; each closes the dialog, then runs its action if it has one. A button without
     * text is hidden.
     */
    public static void showDialog(Activity activity, int titleRes, String message,
                                  View.OnClickListener posListener, String posText,
                                  View.OnClickListener negListener, String negText) {
        MessageDialog d = new MessageDialog(activity, R.layout.customtwobuttondialogview);
        d.setHeaderText(title(activity, titleRes));
        d.setBodyText(message);
        bindButton(d.findViewById(R.id.dialogOkButton), posText, posListener);
        bindButton(d.findViewById(R.id.dialogCancelButton), negText, negListener);
        open(d);
    }

    /**
     * Yes/no question without a header; yes runs the action.
     */
    public static void showConfirmation(Activity activity, int messageRes, View.OnClickListener yesListener) {
        // Title 0 gives no header; the no button has text but no listener, so it only closes.
        showDialog(activity, 0, activity.getString(messageRes), yesListener, activity.getString(R.string.action_yes),
                null, activity.getString(R.string.action_no));
    }

    public static void showProgress(Activity activity, String title, String message, DialogInterface.OnDismissListener listener) {
        ProgressDialog d = new ProgressDialog(activity);
        d.setHeaderText(title);
        d.setBodyText(message);
        // The listener may be null; LocationListTask passes null.
        d.setOnDismissListener(listener);
        open(d);
    }

    /**
     * Progress of a check-in, check-out or change: positioning while no location is known yet.
     */
    public static void showEventProgress(Activity activity, CheckType type, boolean located) {
        // IN without a location gives the check-in label with the positioning text. OUT with a
        // location gives the check-out label with the checking-out text. Any other type gives the
        // change label, and once located the checking-in text.
        showProgress(activity,
                type == CheckType.IN ? ResourceStrings.getCheckInLabel()
                        : type == CheckType.OUT ? ResourceStrings.getCheckOutLabel() : ResourceStrings.getChangeLabel(),
                !located ? ResourceStrings.getPositioningProgress()
                        : type == CheckType.OUT ? ResourceStrings.getCheckingOutLabel() : ResourceStrings.getCheckingInLabel(),
                null);
    }

    public static void showLoginInfo(Activity activity) {
        showDialog(activity, R.string.header_login, activity.getText(R.string.login_info));
    }

    /**
     * A place's details; with a session and presenter also the button to its ledger.
     */
    public static void showLocationInfo(Activity activity, ApplicationSession session, NetworkOpsHandler presenter,
                                        Place place, boolean showShortcode) {
        LocationInfoDialog d = new LocationInfoDialog(activity, session, presenter);
        // The ledger button needs both: a null session hides it even with a presenter.
        d.bindLocation(place, session != null && presenter != null, showShortcode);
        open(d);
    }

    public static void showLocationInfoDialog(Activity activity, String name, String shortcode, String description) {
        LocationInfoDialog d = new LocationInfoDialog(activity, null, null);
        d.showLocationDetails(name, description, shortcode);
        open(d);
    }

    public static void dismissDialog() {
        try {
            // The isShowing check skips a dialog already closed another way.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            // the window of a dialog whose activity is gone can no longer be removed
        }
        // Cleared even when dismiss threw, so the next open starts fresh.
        dialog = null;
    }

    private static void open(Dialog d) {
        // The old dialog closes before the field is replaced, so the field never keeps a dialog
        // open does not know about.
        dismissDialog();
        dialog = d;
        d.show();
    }

    private static String title(Activity activity, int titleRes) {
        // 0 means no title, so callers pass 0 for a headerless dialog.
        return titleRes == 0 ? null : activity.getString(titleRes);
    }

    private static void bindButton(Button button, String text, final View.OnClickListener listener) {
        if (text == null) {
            // A hidden button gets no click handler, so its listener is ignored.
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first lets the action open a new dialog without this dismiss closing it
                // right after.
                dismissDialog();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
