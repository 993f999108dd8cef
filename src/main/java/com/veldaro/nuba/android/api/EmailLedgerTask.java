/*
 * Asks the server to mail a location's ledger covering a number of days, reporting the outcome
 * through the base task's listener. The constructor gives the session and callback to the base
 * class and keeps the activity only weakly. onPreExecute shows a progress dialog if the activity
 * still exists. doInBackground passes its arguments to the base class's runJob under this class's
 * log tag, and fetch expects the REST client as the first of them. onPostExecute dismisses the
 * dialog before the base class delivers the result.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;

import com.veldaro.nuba.BaseActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.model.ErrorResponse;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DialogUtil;

import java.lang.ref.WeakReference;

/**
 * Requests the ledger of a location to be mailed, off the main thread.
 *
 */
public class EmailLedgerTask extends BaseRestTask {

    private static final String TAG = "LN_" + EmailLedgerTask.class.getSimpleName();
    private final String mailName;
    private final long locationId;
    /**
     * The reference is weak, so a running task does not keep the activity from being collected.
     */
    private WeakReference<Activity> activityRef;
    private int days;

    public EmailLedgerTask(BaseActivity activity, TaskListener<ErrorResponse> callback, long locationId, String mailName, int days) {
        super(activity.getAppSession(), callback);
        this.activityRef = new WeakReference<Activity>(activity);
        this.locationId = locationId;
        this.mailName = mailName;
        this.days = days;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The activity may already be gone, in which case no dialog is shown.
        if (activityRef.get() != null) {
            DialogUtil.showProgress(activityRef.get(),
                    activityRef.get().getString(R.string.ledger_header),
                    activityRef.get().getString(R.string.progress_emailLedger),
                    null);
        }
    }

    protected Void runEmail(Object... args) {
        super.runJob(TAG, args);
        // Always returns null, so onPostExecute and deliverResult always receive null.
        return null;
    }

    @Override
    org.springframework.http.ResponseEntity<ErrorResponse> fetch(Object... args) {
        NubaRestClient client = (NubaRestClient) args[0];
        org.springframework.web.client.RestTemplate httpClient = client.getHttpClient();
        // The client's base entity is sent with the GET exactly as the client builds it.
        org.springframework.http.HttpEntity baseParams = client.baseParams();

        // A GET request whose response body is read as ErrorResponse. The values fill the URL's
        // variables, which encodes them.
        return httpClient.exchange("https://reports.example/rest/reports/mail?mailName={mailName}&locationId={locationId}&days={days}", org.springframework.http.HttpMethod.GET,
                baseParams,
                ErrorResponse.class, mailName, locationId, days);
    }

    @Override
    protected void deliverResult(Void result) {
        // The dialog closes before the base class runs the callback.
        DialogUtil.dismissDialog();
        super.deliverResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runEmail(objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Void) result);
    }
}
