/*
 * Shows a place's name, description and optional keyword in a full-width message dialog, and can
 * offer a button that, after a yes/no confirmation, asks the NetworkOpsHandler for the place's
 * current ledger. The dialog passes itself as the TaskListener, so the outcome of that request
 * comes back to onSuccess or onError. On success the LedgerResponse is stored in the session and
 * LedgerReportActivity is opened. An EMAIL_REPORT_ONLY error opens EmailLedgerReportActivity, and
 * any other error shows an error dialog offering a retry. bindLocation must run before the ledger
 * button is touched, because openLedger and the retry both read the id of the place it stores.
 */
package com.veldaro.nuba.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.EmailLedgerReportActivity;
import com.veldaro.nuba.LedgerReportActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.LedgerResponse;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.ErrorDialogs;
import com.veldaro.nuba.util.NetworkOpsHandler;

/**
 * Dialog showing a location's details, optionally with a button to view its ledger.
 */
public class LocationInfoDialog extends MessageDialog implements TaskListener<LedgerResponse> {

    private final Activity activity;
    private final ApplicationSession session;
    private final NetworkOpsHandler presenter;
    /**
     * Set by bindLocation and read later by openLedger and by the retry action in onError.
     */
    private Place locationInfo;

    public LocationInfoDialog(Activity activity, ApplicationSession session, NetworkOpsHandler presenter) {
        // The location layout replaces MessageDialog's default one-button layout, so the OK button
        // is wired again here.
        super(activity, R.layout.customlocationinfodialogview);
        this.activity = activity;
        this.session = session;
        this.presenter = presenter;
        Button okButton = findViewById(R.id.dialogOkButton);
        // Returning true consumes every touch event, so the dialog is closed through DialogUtil on
        // the first event of the touch (the press), not on release.
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DialogUtil.dismissDialog();
                return true;
            }
        });
    }

    /**
     * Show the location's details, optionally with its shortcode and a button to view its ledger.
     * @param location
     */
    public void bindLocation(final Place location, boolean showLedger, boolean showShortcode) {
        // Kept so the ledger request, which starts later from the confirmation dialog, knows which
        // place to load.
        locationInfo = location;
        // Passing null when showShortcode is false makes showLocationDetails hide the shortcode
        // view.
        showLocationDetails(location.getName(),location.getDescription(),
                showShortcode ? location.getKeyword() : null);
        Button viewLedgerButton = findViewById(R.id.dialogLedgerButton);
        // With showLedger false the button is hidden. With true, it is shown only when the place
        // has a ledger id or the ledger type is other; otherwise it keeps the layout's own visibility.
        if (showLedger) {
            if ((location.getLedgerId() != null || session.getSpaceManager().isLocationTypeOther()) &&
                 session != null && presenter != null) {

                viewLedgerButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        DialogUtil.dismissDialog();
                        // This dialog is closed first, then a confirmation is shown whose yes
                        // action runs openLedger; the no action is given no listener.
                        DialogUtil.showDialog(
                                activity,
                                R.string.ledger_header,
                                getContext().getApplicationContext().getString(R.string.ledger_fetch_confirmation),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openLedger();
                                    }
                                },
                                getContext().getApplicationContext().getString(R.string.action_yes),
                                null, /* no second action */
                                getContext().getApplicationContext().getString(R.string.action_no)
                        );
                        return true;
                    }
                });
                // Made visible only after the touch listener is set, so the button never appears
                // without an action.
                viewLedgerButton.setVisibility(View.VISIBLE);
            }
        } else {
            viewLedgerButton.setVisibility(View.GONE);
        }
    }
    /**
     * Used by bindLocation and callable on its own. A null name hides the header through
     * setHeaderText, and a null shortcode hides the shortcode row.
     */
    public void showLocationDetails(final String name, final String description,final String shortcode){
        setHeaderText(name);
        if (shortcode!=null) {
            // The visible text is the locationCrud_key label, one space, then the code; for a code
            // "A7", it is the label followed by " A7".
            showShortcode(getContext().getApplicationContext()
                    .getString(R.string.locationCrud_key) + " " + shortcode);
        } else {
            hideShortcode();
        }
        // Both null and "" fall back to the map_noLocationDescription string, so the body is never
        // left blank.
        setBodyText(description!=null && description.length()>0? description :
                getContext().getApplicationContext().getString(R.string.map_noLocationDescription));
        // LinkMovementMethod lets link spans in the body respond to taps; without it, links would
        // show but do nothing.
        getBodyView().setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showShortcode(String shortcode) {
        TextView keywordText = getShortcodeView();
        keywordText.setVisibility(View.VISIBLE);
        keywordText.setText(shortcode);
    }

    /**
     * Hide the shortcode view if not applicable
     */
    private void hideShortcode() {
        getShortcodeView().setVisibility(View.GONE);
    }

    private TextView getShortcodeView() {
        return  findViewById(R.id.dialogShortcodeText);
    }
    private void openLedger() {
        try {
            // Results come back to this dialog through onSuccess or onError. If starting the
            // request throws, the error is only printed.
            presenter.loadCurrentLedger(this, Long.valueOf(locationInfo.getId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(ResponseCode code, LedgerResponse ledgerReport, String message) {
        // The report is handed to LedgerReportActivity through the session rather than the intent,
        // so it must be stored before the activity starts.
        session.setReportHolder(ledgerReport);
        Intent intent = new Intent(activity.getApplicationContext(), LedgerReportActivity.class);
        activity.startActivity(intent);
        // The new screen slides in from the right while the current one holds in place.
        activity.overridePendingTransition(R.anim.slide_in_from_right,R.anim.hold);
    }

    @Override
    public void onError(ResponseCode responseCode, String message, RestResponse restResponse) {
        // restResponse can be null, so it is checked before its code is read; only the
        // EMAIL_REPORT_ONLY code switches to the email report screen.
        if (restResponse != null && restResponse.getCode() == ResponseCode.EMAIL_REPORT_ONLY) {
            Intent intent = new Intent(activity.getApplicationContext(), EmailLedgerReportActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
        } else {
            // The retry repeats the same request with this dialog as listener, so a repeated
            // failure comes back here and shows the dialog again; the close button has no action.
            ErrorDialogs.showErrorDialog(activity,responseCode, restResponse, 0, message,
                    getContext().getString(R.string.action_retry),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //retry
                            presenter.loadCurrentLedger(LocationInfoDialog.this,Long.valueOf(locationInfo.getId()));
                        }
                    },
                    getContext().getString(R.string.action_close),
                    null //no second button action
            );
        }
    }
}
