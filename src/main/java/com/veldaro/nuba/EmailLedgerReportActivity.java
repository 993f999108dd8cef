/*
 * Sends a ledger report to an email address. The user enters an address and picks how far back to
 * go (today or 1 to 7 days), then confirms in a dialog. The current location id, the address and
 * the spinner position go to the shared action handler, which answers through the TaskListener
 * callbacks. The FROM_LEDGER extra picks the info text and whether leaving returns to the ledger
 * screen or the main tabs. An error dialog offers a retry that repeats the same request with the
 * current input.
 */
package com.veldaro.nuba;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.ErrorResponse;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.ui.ConsumeLongClickListener;
import com.veldaro.nuba.ui.NubaSpinner;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.ErrorDialogs;
import com.veldaro.nuba.util.ViewInflater;

public class EmailLedgerReportActivity extends BaseActivity implements TaskListener<ErrorResponse> {
	private final static String logTag = "LN_" + EmailLedgerReportActivity.class.getSimpleName();
	private NubaSpinner daysSpinner;
	private EditText emailInput;
	private Button leftButton, rightButton;
	private TextView emailInfoText;
	private boolean fromLedger = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Only the presence of the extra matters, not its value.
		fromLedger = ((extras != null) && extras.get("FROM_LEDGER") != null);

		
		setupViews();
        setupListeners();
    }

	private void setupViews() {
		setContentView(R.layout.ledgeremail);
		
		leftButton = (Button) findViewById(R.id.leftButton);
		leftButton.setText(R.string.action_back);

		rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setText(R.string.action_send);

		findViewById(R.id.centerButton).setVisibility(View.GONE);

		emailInput = (EditText) findViewById(R.id.ledgerEmail);

		// set info text blurb - tailored to whether this is part of ledger/non-
		// ledger flow
		emailInfoText = (TextView) findViewById(R.id.ledgerEmailInfo);
		emailInfoText.setText(fromLedger ? R.string.ledger_email_info : R.string.ledger_email_only_info);
		// Long presses on the info blurb are switched off and consumed, so they trigger nothing.
		emailInfoText.setLongClickable(false);
		emailInfoText.setOnLongClickListener(new ConsumeLongClickListener());

		// add spinner
        final String[] days = {getApplicationContext().getString(R.string.timeToday), "1", "2", "3", "4", "5", "6",
				"7"};
		
		final ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_text, days);
		dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		daysSpinner = (NubaSpinner) findViewById(R.id.daysBack);
		daysSpinner.setAdapter(dayAdapter);

		ViewInflater.applyCheckinColor(this, getAppSession().isCheckedIn());
	}
	
	private void setupListeners() {
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // An empty address shows an error and sends nothing. Otherwise any open dialog is
                // dismissed first, and the confirmation shows the typed text with the fixed suffix
                // appended.
                if (emailInput.length() < 1) {
                    DialogUtil.showDialog(EmailLedgerReportActivity.this, R.string.ledger_header, R.string.ledger_mailname_empty);
                    return;
                } else {
                    DialogUtil.dismissDialog();
                    DialogUtil.showDialog(EmailLedgerReportActivity.this, R.string.ledger_header, String.format(EmailLedgerReportActivity.this
                            .getResources().getString(R.string.ledger_email_confirmation), emailInput.getText() + getApplicationContext().getString(R.string.ledger_email_suffix)), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The request is sent only when the user chooses Yes. No simply closes
                            // the dialog.
                            sendEmail();
                        }

                    }, getApplicationContext().getString(R.string.action_yes), null, getApplicationContext().getString(R.string.action_no));
                }
            }
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the screen also navigates explicitly, so the
		// destination follows fromLedger.
		goBack();
	}

	private void sendEmail() {
		// Sends the typed text without the suffix shown in the confirmation, and uses the
		// session's current location id.
		actionHandler.emailLedger(this,
				Long.valueOf(getAppSession().getCurrentLocation().getId()), emailInput.getText().toString(),
				daysSpinner.getSelectedItemPosition());
	}
	
	private void goBack() {
		if (fromLedger) {
			// Cleared before leaving, so any later goBack from this instance leads to the main
			// tabs.
			fromLedger = false;
			launchActivity(LedgerReportActivity.class);
		} else {
			launchActivity(NubaMainTabActivity.class);
		}
	}
		
	private void launchActivity(Class clazz) {
		startActivity(new Intent(getApplicationContext(), clazz));
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
	}
    
	@Override
    public void onSuccess(ResponseCode code, ErrorResponse res, String message) {
		// The server's message is inserted into the success text, and confirming the dialog leaves
		// the screen.
		DialogUtil.showDialog(this, R.string.ledger_header,
				String.format(getResources().getString(R.string.ledger_email_ok_message), res.getMessage()),
                new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goBack();
					}
				});
	}

	@Override
	public void onError(ResponseCode error, String message, RestResponse res) {
		// Retry repeats the email request with whatever address and day choice are on screen at
		// that moment.
		ErrorDialogs.showErrorDialog(this, error, res, R.string.ledger_header, message, getApplicationContext().getString(R.string.action_retry), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionHandler.emailLedger(EmailLedgerReportActivity.this,
						Long.valueOf(getAppSession().getCurrentLocation().getId()), emailInput.getText().toString(),
						daysSpinner.getSelectedItemPosition());
			}
        }, getApplicationContext().getString(R.string.action_close), null);
	}
}
