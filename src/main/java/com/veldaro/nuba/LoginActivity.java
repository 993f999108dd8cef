/*
 * Runs the phone-and-password login screen: onCreate first sends the user away if Play Services
 * are missing, otherwise clears the session and wires the views. A click on the login button
 * cleans and checks both fields, keeps them in fields, and starts a LoginTask with this activity
 * as its listener. The task reports back through onSuccess, which saves the login and moves on to
 * the terms or main screen, or through onError, which either lets the session take over or shows a
 * login error.
 */
package com.veldaro.nuba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldaro.nuba.android.api.LoginTask;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.util.DeviceChecks;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.ErrorDialogs;
import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.ViewInflater;

/**
 * Log in with phone number and password.
 */
public class LoginActivity extends BaseActivity implements TaskListener<CheckinStatus> {
	
	/**
	 * The phone and password are stored only after both pass validation, because the callbacks
	 * need them to save the login.
	 */
	private static final String TAG = "LN_" + LoginActivity.class.getSimpleName();
    private EditText phoneInput;
    private EditText passwordInput;
	private TextView loginInfoView;
	private Button loginButton;
    private String password = null;
	private String phone = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			// Nothing else in onCreate runs when Play Services are missing: the session is not
			// cleared and no layout is set.
			if(!DeviceChecks.isPlayServicesAvailable(getApplicationContext())){
				this.navigateTo(true, false, 0, null, HandleMissingPlayServicesActivity.class);
				return;
			}
			appSession.clearSession();
			setContentView(R.layout.login);
			
			bindViews();
			bindListeners(this);

		} catch (Exception e) {
			// Any exception during setup is logged and shown as a generic error dialog instead of
			// closing the activity.
			Log.e(TAG, "=== [LoginActivity Unknown Exception occurred: " + e + "] ===");
			e.printStackTrace();
			DialogUtil.showDialog(this, 0, R.string.error_unknown);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void bindViews(){
		phoneInput = (EditText) findViewById(R.id.phoneField);
		phoneInput.setLongClickable(false);
		passwordInput = (EditText) findViewById(R.id.passwordField);
		passwordInput.setLongClickable(false);
		loginButton = (Button) findViewById(R.id.loginButton);
		loginInfoView = (TextView) findViewById(R.id.loginInfoText);
		
		// prefill the phone number if it's previously been set
		String savedPhone = appSession.getUserName(); 
		// A null user name leaves the field empty, so the user types the number in full.
		if(savedPhone != null){
			phoneInput.setText(savedPhone);
		}
		ViewInflater.applyCheckinColor(this, false);
	}
	
	
	/*
	 * 
	 * Strip spaces and dashes from the phone number.
	 */
	private void attemptLogin(){
		String incomingPhone = String.valueOf(phoneInput.getText());
		// Removes every whitespace character and every dash, e.g. "555 123-4567" becomes
		// "5551234567".
		incomingPhone = incomingPhone.replaceAll("\\s", "").replaceAll("-", "");
		
		// Each check stops at the first empty field, so at most one error dialog is shown per
		// click.
		if(! isValidInput(incomingPhone)){
			return;
		}
		
		String incomingPassword = String.valueOf(passwordInput.getText());
		if(! isValidInput(incomingPassword)){
			return;
		}
		
		// do not set password unless validated.
		password = incomingPassword;
		phone = incomingPhone;
		
		// The activity is passed twice, once as the context and once as the listener that gets
		// onSuccess or onError.
		LoginTask task = new LoginTask(getAppSession(), this, this, incomingPhone, incomingPassword);
		task.execute(appSession.getRestClient());
	}

	/*
	 * 
	 * Callback for Login Task.
	 */
	@Override
	public void onSuccess(ResponseCode respCode, CheckinStatus checkin, String msg){
		Logger.debug(TAG, "success for user " + phone + ";" + checkin);
		DialogUtil.dismissDialog();
		// Uses the phone and password that were stored before the task started, not whatever the
		// fields hold now.
		completeLogin(checkin, phone, password);
	}
	
	
	/*
	 * 
	 * Callback for failed Login Task.
	 */
	@Override
	public void onError(ResponseCode respCode, String errMsg, RestResponse response){
		DialogUtil.dismissDialog();
		// When the session reports it has handled the response, the credentials are still saved,
		// with a null check-in status, and the user is sent to space selection rather than shown
		// an error.
		if(appSession.handleResponse(respCode, response)){
    		appSession.saveLogin(null, phone, password);
    		appSession.openSelectSpace(this, "login");
    		return;
    	}
		
		// Only the password is cleared, so the phone stays available for the next attempt.
		this.password = null;
		if(respCode == ResponseCode.WRONG_CREDENTIALS){
			// Falls back to the standard login error text when the server sends no message.
			DialogUtil.showDialog(this,
					R.string.header_login, 
					errMsg == null ? ResourceStrings.getLoginError() : errMsg);
		} else {
			ErrorDialogs.showErrorDialog(	this,
							respCode, 
							null,
							R.string.header_login, 
							errMsg,
							getApplicationContext().getString(R.string.action_ok),
							null,
							null,
							null);
		}
	}
	
	
	
	/*
	 * 
	 * Finalize the login process locally.
	 */
	private void completeLogin(
			CheckinStatus result,
			String incomingPhone,
			String incomingPassword
	){
		appSession.saveLogin(result, incomingPhone, incomingPassword);
		
		// Sends the user to the terms screen when clearUserIfChanged returns true, otherwise to
		// the main tabs; finish removes this screen from the back stack.
		startActivity(new Intent(getApplicationContext(), appSession.clearUserIfChanged() ? TermsActivity.class : NubaMainTabActivity.class));
		finish();
	}
		
	private boolean isValidInput(String input){
		// Treats null and "" as invalid; a single character is enough to pass.
		if(input != null && input.length() >= 1 ){
			return true;
		}
		
		// If invalid, show login error dialog.
		DialogUtil.showDialog(this, R.string.header_login, ResourceStrings.getLoginError());
		return false;
	}
	
	
	/*
	 * 
	 * ====== View UI methods ======
	 * 
	 */


		
	private void bindListeners(final Activity activity){
		loginButton.setOnClickListener( v -> onLoginClick(v));
		loginInfoView.setOnClickListener( v -> onInfoClick(activity, v));
	}
	
	
	/*
	 * 
	 * Login button on click listener
	 */
	private void onLoginClick(View v){
		attemptLogin();
	}
	
	
	/*
	 * 
	 * Info text on click listener
	 */
	private static void onInfoClick(Activity activity, View v){
		// Static, so it relies on the activity passed in from bindListeners rather than on this.
		DialogUtil.showLoginInfo(activity);
	}

	
	
	
}
