/*
 * Shows the ledger report stored on the application session in a sticky-header list. Back returns
 * to the main tabs and Email opens the email screen marked as coming from the ledger. The report's
 * first item supplies the ledger id and print time. Without items, the response's own id and the
 * current time are used and a placeholder view is shown. goToMainTab clears the stored report when
 * leaving through Back.
 */
package com.veldaro.nuba;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldaro.nuba.android.model.LedgerItem;
import com.veldaro.nuba.android.model.LedgerResponse;
import com.veldaro.nuba.ui.LedgerListAdapter;
import com.veldaro.nuba.util.ViewInflater;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LedgerReportActivity extends BaseActivity {
	private static final String logTag = "LN_" + LedgerReportActivity.class.getSimpleName();
	private Button leftButton, rightButton;
	private ApplicationSession app;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		ViewInflater.setupActivity(this);
		app = (ApplicationSession)getApplication();

		setupViews();
		setupListeners();
	}

	private void setupViews() {
		setContentView(R.layout.ledgerreport);

		leftButton = (Button) findViewById(R.id.leftButton);
		leftButton.setText(R.string.action_back);

		findViewById(R.id.centerButton).setVisibility(View.GONE);
		rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setText(R.string.action_email);

		StickyListHeadersListView ledgerList = (StickyListHeadersListView) findViewById(R.id.ledgerListView);
		
		ledgerList.setDrawingListUnderStickyHeader(false);
		ledgerList.setHorizontalFadingEdgeEnabled(true);

        // Read without a null check, so the report must be placed in the session before this
        // screen starts.
        LedgerResponse ledger = app.getReportHolder();

        LedgerItem curItem = null;
        if (ledger.getReportList() != null && ledger.getReportList().size() > 0) {
            curItem = ledger.getReportList().get(0);
        }

        // With at least one item, the id and print time come from the first item. Otherwise the
        // response's ledger id and the current time are used.
        String id = curItem != null ? curItem.getLedgerId() : ledger.getLedgerId();
        Date date = curItem != null ? ledger.getReportList().get(0).getPrintTime() : new Date();

		if (curItem == null) {
			// if there is no data to report, show a placeholder view
            ledgerList.setEmptyView(showEmptyView(id, date));
        }

		// The location type is passed to the adapter along with the header id and date.
		boolean isLocationOther = app.getSpaceManager().isLocationTypeOther();
		LedgerListAdapter ledgerAdapter =
                new LedgerListAdapter(this, id, date, isLocationOther);
		ledgerAdapter.setEntries(ledger.getReportList());
		ledgerList.setAdapter(ledgerAdapter);

		ViewInflater.applyCheckinColor(this, app.isCheckedIn());
	}

	private View showEmptyView(String id, Date date) {
		final View noData = findViewById(R.id.ledgerNoDataLayout);
		noData.setVisibility(View.VISIBLE);

		TextView header = (TextView) noData.findViewById(R.id.headerText);
		TextView ledger = (TextView) noData.findViewById(R.id.ledgerText);
		TextView printTime = (TextView) noData.findViewById(R.id.printTimeText);

		header.setText(R.string.ledger_report_header);
        ledger.setText(getApplicationContext().getString(R.string.ledger_report_title_id, id));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        printTime.setText(getApplicationContext().getString(R.string.ledger_report_title_printtime, sdf.format(date)));

		return noData;
	}
	
	private void setupListeners() {
		leftButton.setOnClickListener(this::onBackClicked);
		rightButton.setOnClickListener(this::onEmailClicked);
	}
	
	private void onBackClicked(View source) {
		goToMainTab();
	}
	
	private void onEmailClicked(View source) {
		openEmailReport();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		goToMainTab();
	}

	private void openEmailReport() {

		Intent emailReport = new Intent(getApplicationContext(), EmailLedgerReportActivity.class);
		// Any value works here, because the email screen only checks that the extra is present.
		emailReport.putExtra("FROM_LEDGER", 1);
		startActivity(emailReport);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);

	}


	private void goToMainTab() {
		// Cleared before leaving, so the report is not kept in the session.
		app.setReportHolder(null);

		Intent mainTabIntent = new Intent(getApplicationContext(),NubaMainTabActivity.class);
		startActivity(mainTabIntent);
		overridePendingTransition(0, R.anim.slide_out_right);
	}
}
