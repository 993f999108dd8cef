/*
 * Shows a help screen where three buttons each set an animated title and load a matching help page
 * into a web view built at runtime. onActivityCreated binds the views, attaches the click
 * handlers, and then clicks the first button. Each handler reads a title string and a URL string
 * from resources and hands both to openUrl.
 */
package com.veldaro.nuba.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.nuba.R;
import com.veldaro.nuba.util.TransparentWebView;

public class HelpFragment extends BaseFragment {

	private Button generalButton;
	private Button faqButton;
	private Button rightButton;
	private TransparentWebView webView;

	private TextView titleText;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
		setupListeners();
		// This must come after setupListeners. Otherwise the click would have no handler and no
		// page would load at start.
		generalButton.performClick(); // select default view
	}

	@Override
	int getLayoutId() {
		return R.layout.help;
	}

	private void bindViews() {
		titleText = (TextView) getView().findViewById(R.id.helpTitle);
		LinearLayout webLayout = (LinearLayout) getView().findViewById(R.id.helpLayout);
		generalButton = (Button) getView().findViewById(R.id.leftButton);
		generalButton.setText(R.string.help_general);
		faqButton = (Button) getView().findViewById(R.id.centerButton);
		faqButton.setText(R.string.help_faq);
		rightButton = (Button) getView().findViewById(R.id.rightButton);
		rightButton.setText(R.string.help_contact);

		// The web view is created in code and appended to the helpLayout container rather than
		// looked up by id.
		webView = new TransparentWebView(activity);
		webLayout.addView(webView);
	}

	private void setupListeners() {
		generalButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrl(activity.getApplicationContext().getString(
						R.string.help_general), activity
						.getApplicationContext().getString(
								R.string.help_urlGeneral));
			}
		});

		faqButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrl(activity.getApplicationContext().getString(
						R.string.help_faq), activity.getApplicationContext()
						.getString(R.string.help_urlFaq));
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrl(activity.getApplicationContext().getString(
						R.string.help_contact), activity.getApplicationContext()
						.getString(R.string.help_urlContact));
			}
		});
	}

	// open help documents off the web
	private void openUrl(String text, String url) {
		// The third argument is always true here, so every tab switch animates the title.
		setTextAnimated(text, titleText, true);
		webView.loadUrl(url);
		webView.setTransparent();
	}
}
