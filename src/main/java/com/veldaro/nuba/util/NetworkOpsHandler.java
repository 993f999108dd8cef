/*
 * Starts REST tasks for the owning activity and turns their error codes into dialogs or a jump to
 * the login screen. Each request method builds one task and passes it the shared NubaRestClient
 * through execute; the outcome goes to the supplied listener or callback. Error handling runs in
 * layers: showErrorDialog maps a ResultCode to a ResponseCode and tries showResponseError, which
 * picks the button labels and calls showResponseDialog. Only codes that this layer declines get
 * the location-specific messages. The login flow depends on the session's stale-status flag:
 * ensureLoggedIn first tries a login with stored credentials and otherwise refreshes the location
 * list.
 */
package com.veldaro.nuba.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.BaseActivity;
import com.veldaro.nuba.LoginActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.api.CurrentLedgerTask;
import com.veldaro.nuba.android.api.DeleteListener;
import com.veldaro.nuba.android.api.DeleteTask;
import com.veldaro.nuba.android.api.EmailLedgerTask;
import com.veldaro.nuba.android.api.EventCallback;
import com.veldaro.nuba.android.api.EventTask;
import com.veldaro.nuba.android.api.EventTaskParams;
import com.veldaro.nuba.android.api.ItemCallback;
import com.veldaro.nuba.android.api.ItemTask;
import com.veldaro.nuba.android.api.ListTask;
import com.veldaro.nuba.android.api.LocationCallback;
import com.veldaro.nuba.android.api.ReactivateTask;
import com.veldaro.nuba.android.api.ReportCallback;
import com.veldaro.nuba.android.api.ReportTask;
import com.veldaro.nuba.android.api.LocationListTask;
import com.veldaro.nuba.android.api.ResultListener;
import com.veldaro.nuba.android.api.UserStatusListener;
import com.veldaro.nuba.android.api.StatusTask;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.api.UpdateListener;
import com.veldaro.nuba.android.api.UpdateTask;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.ErrorResponse;
import com.veldaro.nuba.android.model.LedgerResponse;
import com.veldaro.nuba.android.model.LocationFix;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.ResultCode;

/**
 * Performs network calls on behalf of an activity and shows dialogs for
 * their error results.
 */
public class NetworkOpsHandler {

	/**
	 * Supplies the session and the application context for strings, hosts the dialogs, and is the
	 * activity finished on exit.
	 */
	private BaseActivity baseActivity;
	/**
	 * Shared by every task started here.
	 */
	private NubaRestClient restClient;

	public NetworkOpsHandler(BaseActivity baseActivity, NubaRestClient restClient) {
		super();		
		this.baseActivity = baseActivity;
		this.restClient = restClient;
	}

	/**
	 * Command a location tracking event (check-in, check-out, pause, unpause).
	 */
	public void performEvent(Activity act, Context ctx,
			EventTaskParams params, LocationFix fix,
			EventCallback<CheckinStatus> callback) {
		Logger.log("NetworkOpsHandler", "performEvent");
		EventTask task = new EventTask(getSession(), act, ctx,
				callback, params);

		// Without a fix, the task still runs and receives a null location.
		Location loc = null;
		if (fix != null) {
			loc = fix.getLocation();
		}
		task.execute(restClient, loc);
	}

	public boolean showResponseError(final ResponseCode rc, final String message,
			final int titleRid, View.OnClickListener onClickListener,
			final boolean exitOnClose) {
		// A zero id means no button; negbuttonid stays 0 when there is no click listener, so the
		// dialog then has only an OK button.
		int posbuttonid = 0, negbuttonid = 0;
		String pos = null, neg = null;
		View.OnClickListener negClickListener = null;

		if (onClickListener != null) {
			posbuttonid = R.string.action_retry;
			// With exitOnClose, the negative button becomes Exit and finishes the activity;
			// otherwise it is Close with no listener.
			if (exitOnClose) {
				negbuttonid = R.string.action_exit;
				negClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						baseActivity.finish();
					}
				};
			} else {
				negbuttonid = R.string.action_close;
			}
		} else {
			posbuttonid = R.string.action_ok;
		}

		pos = baseActivity.getApplicationContext().getString(posbuttonid);
		if (negbuttonid > 0) {
			neg = baseActivity.getApplicationContext().getString(negbuttonid);
		}
		// Returns false when showResponseDialog does not handle the code, so callers can fall back
		// to their own handling.
		return showResponseDialog(rc, message, titleRid, pos, onClickListener,
				neg, negClickListener);
	}

	public boolean showResponseDialog(final ResponseCode rc,
			final String message, final int titleRid, final String posbuttontext,
			final View.OnClickListener posbuttonlistener,
			final String negbuttontext,
			final View.OnClickListener negbuttonlistener) {

		Log.d("NetworkOpsHandler", "responsecode: " + rc);
		String msg = message;
		int title = 0;
		// Credential, rights and multiple-space codes show no dialog: they open LoginActivity and
		// return true. Network, system and positioning codes replace the passed message with a
		// fixed resource text.
		switch (rc) {
		case WRONG_CREDENTIALS:
		case NOT_SUFFICIENT_RIGHTS:
			String err = baseActivity.getApplicationContext().getString(
					R.string.error_login);
			// A server-supplied message takes precedence over the generic login error.
			if (msg != null) {
				err = msg;
			}
			baseActivity.navigateTo(
					true,
					true,
					R.string.header_credentials,
					err,
					LoginActivity.class);
			return true;
		case MULTIPLE_SPACES:
			baseActivity.navigateTo(
					true,
					true,
					R.string.header_credentials,
					baseActivity.getApplicationContext().getString(
							R.string.error_login_multspaces),
					LoginActivity.class);
			return true;
		case NETWORK_ERROR:
		case NO_NETWORK:
			title = R.string.header_networkerror;
			// Airplane mode is checked first so the user sees the likely cause instead of the
			// general network text.
			if (DeviceChecks
					.isAirplaneModeOn(baseActivity.getApplicationContext())) {
				msg = baseActivity.getApplicationContext().getString(
						R.string.system_airplanemode);
			} else {
				msg = baseActivity.getApplicationContext().getString(
						R.string.error_network);
			}
			break;
		case SYSTEM_ERROR:
			title = R.string.header_unexpectederror;
			msg = baseActivity.getApplicationContext().getString(
					R.string.error_unknown);
			break;
		case NO_POSITION:
			title = R.string.header_positioning;
			if (DeviceChecks
					.isAirplaneModeOn(baseActivity.getApplicationContext())) {
				msg = baseActivity.getApplicationContext().getString(
						R.string.system_airplanemode);
			} else {
				msg = baseActivity
						.getApplicationContext()
						.getString(
								R.string.error_positioning_unsuccessful);
			}
			break;
		// Unhandled codes return false and nothing is shown.
		default:
			return false;
		}

		int titleid = title;
		// A positive titleRid overrides the per-code title; 0 keeps it.
		if (titleRid > 0) {
			titleid = titleRid;
		}

		DialogUtil.showDialog(baseActivity, titleid, msg, posbuttonlistener,
				posbuttontext, negbuttonlistener, negbuttontext);

		return true;
	}

	public boolean showErrorDialog(final ResultCode rc,
			final String message, final int titleRid, View.OnClickListener clickListener,
			View.OnClickListener existingNameclickListener,
			final boolean exitOnClose) {
		ResponseCode resCode = rc.toResponseCode();
		// SYSTEM_ERROR is kept out of the delegation because showResponseDialog would replace the
		// message with error_unknown, while the branch below shows the passed message when there
		// is one. The delegation passes title 0, so titleRid only affects the codes handled in
		// this method.
		if (rc != ResultCode.SYSTEM_ERROR && resCode != null) {
			if (showResponseError(rc.toResponseCode(),
					message, 0, clickListener,
					exitOnClose)) {
				return true;
			}
		}
		// Defaults for every case below: Retry, and Exit or Close depending on exitOnClose.
		String posbuttontext = this.baseActivity.getApplicationContext().getString(R.string.action_retry);
		String negbuttontext = exitOnClose ? this.baseActivity.getApplicationContext().getString(
				R.string.action_exit) : this.baseActivity.getApplicationContext().getString(
				R.string.action_close);

		String msg = null;
		// Cases that set no title, such as KEYWORD_EXISTS and the disabled-entry cases, keep this
		// title unless titleRid is positive.
		int title = R.string.header_positioning;

		Log.d("NetworkOpsHandler", "responsecode: " + rc);

		switch (rc) {
		case OPERATION_NOT_ALLOWED:
			msg = message;
			if (msg == null) {
				msg = this.baseActivity.getApplicationContext().getString(R.string.error_rights);

			}
			baseActivity.navigateTo(
					true,
					true,
					R.string.header_credentials,
					msg,
					LoginActivity.class);
			return true;
		case NAME_EXISTS:
			title = R.string.header_networkerror;
			// The prompt string is formatted with the same label passed as both arguments.
			msg = String
					.format(this.baseActivity.getApplicationContext().getString(
							R.string.locationCrud_ExistingPrompt),
							this.baseActivity.getApplicationContext().getString(R.string.label_name),
							this.baseActivity.getApplicationContext().getString(R.string.label_name));
			break;
		case KEYWORD_EXISTS:
			msg = String.format(this.baseActivity.getApplicationContext()
					.getString(R.string.locationCrud_ExistingPrompt),
					this.baseActivity.getApplicationContext().getString(R.string.label_keyword),
					this.baseActivity.getApplicationContext().getString(R.string.label_keyword));
			break;
		case DISABLED_NAME_EXISTS:
			posbuttontext = this.baseActivity.getApplicationContext().getString(
					R.string.action_reactivate);
			msg = String.format(this.baseActivity.getApplicationContext()
					.getString(R.string.locationCrud_DisableExistingPrompt),
					this.baseActivity.getApplicationContext().getString(R.string.label_name),
					this.baseActivity.getApplicationContext().getString(R.string.label_name));
			// For a disabled entry, the positive button offers reactivation and uses the separate
			// listener instead of the retry one.
			clickListener = existingNameclickListener;
			break;
		case DISABLED_KEYWORD_EXISTS:
			posbuttontext = this.baseActivity.getApplicationContext().getString(
					R.string.action_reactivate);
			msg = String.format(this.baseActivity.getApplicationContext()
					.getString(R.string.locationCrud_DisableExistingPrompt),
					this.baseActivity.getApplicationContext().getString(R.string.label_keyword),
					this.baseActivity.getApplicationContext().getString(R.string.label_keyword));
			clickListener = existingNameclickListener;
			break;
		case SYSTEM_ERROR:
			msg = message;
			if (msg == null)
				msg = this.baseActivity.getApplicationContext().getString(
						R.string.error_unknown);
			title = R.string.header_unexpectederror;
			break;

		default:

			return false;
		}

		int titleid = title;
		if (titleRid > 0) {
			titleid = titleRid;
		}

		// The negative listener finishes the activity only when exitOnClose is set; otherwise it
		// does nothing itself.
		DialogUtil.showDialog(baseActivity,
				titleid,
				msg,
				clickListener,
				posbuttontext,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (exitOnClose) {
							baseActivity.finish();
						}
					}
				},
				negbuttontext);

		return true;
	}

	public boolean ensureLoggedIn(Activity act, ReportCallback callback,
			TaskListener<CheckinStatus> mixedCallback) {

		// Trace: a stale status with stored credentials starts a StatusTask and returns true. A
		// stale status without credentials opens the login screen, and startSessionOperation then
		// also returns false because the status is still stale. A fresh status skips login and may
		// refresh the locations.
		boolean startedOp = startAutoLogin(act, mixedCallback);

		if (!startedOp) {
			startedOp = startSessionOperation(callback);
		}
		return startedOp;
	}

	/**
	 * If a login is needed, try logging in with stored credentials; without
	 * stored credentials the login screen is opened.
	 * 
	 * @return true - if login with stored credentials was started, false -
	 *         otherwise
	 */
	public boolean startAutoLogin(Activity act,
			TaskListener<CheckinStatus> mixedCallback) {
		boolean logedIn = false;
		// A fresh status means no login is needed, and false is returned.
		if (getSession().getSpaceManager().isStatusStale()) {
			logedIn = loginWithStoredCredentials(act, mixedCallback);
			if (!logedIn) {
				// The login screen is opened here, so a false result after a stale status means
				// the user has already been sent there.
				baseActivity.navigateTo(true, false, 0, null,
						LoginActivity.class);
			}
		}
		return logedIn;
	}

	/**
	 * If an existing session is found, then execute a session-specific REST call.
	 * 
	 * @return true - if a session-specific op was started, false - otherwise
	 */
	public boolean startSessionOperation(ReportCallback resultCallback) {
		boolean op = false;
		// Without an active session, or while the cached locations are current, no request is
		// made and false is returned.
		if (!getSession().getSpaceManager().isStatusStale()
				&& getSession().getSpaceManager().needsLocationRefresh()) {
			// active session exist
			LocationListTask task = new LocationListTask(resultCallback);
			// Results reach resultCallback through the task; this method only reports that the
			// request was started.
			task.execute(restClient);
			op = true;
		}
		return op;
	}

	/**
	 * Attempt login with stored user credentials.
	 * 
	 * @return true if stored credentials exist, false - otherwise.
	 */
	private boolean loginWithStoredCredentials(Activity act,
			TaskListener<CheckinStatus> listener) {
		boolean loginStarted = false;
		String phone = getSession().getUserName();
		String spaceSecret = getSession().getUserToken();

		// Both values are required; the stored space id may be null and is passed on unchanged.
		if (phone != null && spaceSecret != null) {
			StatusTask task = new StatusTask(getSession(), act, listener, phone,
					spaceSecret, getPreferences().getSpaceId());
			task.execute(restClient);
			// true means the request was started, not that the login succeeded; the outcome goes
			// to listener.
			loginStarted = true;
		}
		return loginStarted;
	}

	public void saveLocation(Place place, UpdateListener listener) {
		// The save, delete and reactivate tasks also receive the activity, while the report, list
		// and schedule tasks receive only their listener.
		UpdateTask task = new UpdateTask(listener, baseActivity, place);
		task.execute(restClient);

	}

	public void deleteLocation(Place place,
			DeleteListener listener) {
		DeleteTask task = new DeleteTask(listener, baseActivity, place);
		task.execute(restClient);
	}

	public void reactivateLocation(long locationId, LocationCallback callback) {
		ReactivateTask task = new ReactivateTask(callback, baseActivity, locationId);
		task.execute(restClient);
	}

	public void fetchWorkStats(ResultListener listener) {
		final ReportTask task = new ReportTask(listener);
		task.execute(restClient);
	}

	public void fetchUserStatuses(UserStatusListener listener) {
		// The flag is true only when the user is no admin of the space and the space manager
		// marks a global admin.
		final ListTask task = new ListTask(listener,
				!getSession().isAdmin()
						&& getSession().getSpaceManager()
								.isGlobalAdmin());
		task.execute(restClient);
	}

	public void fetchSchedule(ItemCallback callback) {
		final ItemTask task = new ItemTask(callback);
		task.execute(restClient);
	}
	
	/**
	 * The location id is passed through unchanged and may be null.
	 */
	public void loadCurrentLedger(TaskListener<LedgerResponse> listener, Long locationId) {
		CurrentLedgerTask task = new CurrentLedgerTask(baseActivity, listener, locationId);
		task.execute(restClient);
	}
	
	public void emailLedger(TaskListener<ErrorResponse> listener, Long locationId, String mailName, int days) {
		EmailLedgerTask task = new EmailLedgerTask(baseActivity, listener, locationId, mailName, days);
		task.execute(restClient);
	}

	private ApplicationSession getSession() {
		// Read from the activity on every call rather than stored, so it reflects the session the
		// activity currently holds.
		return baseActivity.getAppSession();
	}

	private AppPreferences getPreferences() {
		// User prefs come from ApplicationSession statically, not from the activity.
		return ApplicationSession.getUserPrefs();
	}
}
