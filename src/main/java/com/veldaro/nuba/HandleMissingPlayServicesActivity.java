/*
 * Shows the Play services status screen and moves on to the login screen as soon as Play services
 * are available. The check runs in onResume, so every return to this screen tests again without
 * recreating it. If setting up the layout or the status display throws, the error is logged and a
 * generic error dialog is shown instead.
 */
package com.veldaro.nuba;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.veldaro.nuba.util.DeviceChecks;
import com.veldaro.nuba.util.DialogUtil;

public class HandleMissingPlayServicesActivity extends BaseActivity {
	private Button servicesButton;
	private TextView servicesText;

	// check for the existence of google play services,
	// and redirect user to the next activity if all ok
	private boolean checkPlayServices() {
		if (DeviceChecks.isPlayServicesAvailable(getApplicationContext())) {
			// Navigation happens only when the check succeeds; otherwise the status screen stays
			// up.
			navigateTo(false, false, 0, null, LoginActivity.class);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		try {
			setContentView(R.layout.missinggoogleplayservices);
			bindViews();
			// show the play services status to the user
			DeviceChecks.showPlayServicesStatus("LN_HandleMissingPSAct", getApplicationContext(), servicesButton,
					servicesText);
		} catch (Exception e) {
			Log.e("LN_HandleMissingPSAct", "=== [Unknown Exception occurred: " + e + "] ===");
			e.printStackTrace();
			DialogUtil.showDialog(this, 0, R.string.error_unknown);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		checkPlayServices();
	}

	private void bindViews() {
		servicesButton = (Button) findViewById(R.id.missingServicesButton);
		servicesText = (TextView) findViewById(R.id.missingServicesText);
	}

}
