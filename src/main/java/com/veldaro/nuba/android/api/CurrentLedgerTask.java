/*
 * Loads the current ledger report for one location in the background and shows a progress dialog
 * while it runs. Control goes from onPreExecute, which shows the dialog, through doInBackground,
 * executeJob, the base runJob and fetch, which sends a GET with the client's base request entity.
 * It ends in onPostExecute and deliverResult, which dismiss the dialog before the base class
 * notifies the listener. The task must be executed with a NubaRestClient as its first argument.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;

import com.veldaro.nuba.BaseActivity;
import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.model.LedgerResponse;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DialogUtil;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Fetch the current ledger for a given location id.
 */
public class CurrentLedgerTask extends BaseRestTask<LedgerResponse> {
    private static final String TAG = "LN_" + CurrentLedgerTask.class.getSimpleName();
    private final Activity activity;
    private final long locationId;

    @Override
    protected Object doInBackground(Object[] objects) {
        // Always returns null, because the outcome travels through the fields that runJob sets.
        return executeJob(objects);
    }

    @Override
    protected void onPostExecute(Object object) {
        deliverResult((Void) object);
    }

    public CurrentLedgerTask(BaseActivity activity, TaskListener<LedgerResponse> callback, long locationId) {
        super(activity.getAppSession(), callback);
        this.activity = activity;
        this.locationId = locationId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        DialogUtil.showProgress(activity, ResourceStrings.getFetchDataHeader(), ResourceStrings.getFetchDataLedger(),
                null);
    }

    protected Void executeJob(Object... args) {
        // The TAG ties the log lines for network and system errors to this task.
        super.runJob(TAG, args);
        return null;
    }

    @Override
    ResponseEntity<LedgerResponse> fetch(Object... args) {
        // args[0] must be a NubaRestClient. A missing or wrong argument throws here, and runJob
        // reports that as SYSTEM_ERROR.
        NubaRestClient client = (NubaRestClient) args[0];
        RestTemplate httpClient = client.getHttpClient();
        HttpEntity params = client.baseParams();
        // The location id becomes a query parameter, e.g. locationId 42 ends the URL with
        // &locationId=42.
        return httpClient.exchange("https://service.example/rest/reports?type=currentLedger&locationId=" + locationId, HttpMethod.GET,
                params, LedgerResponse.class);
    }

    @Override
    protected void deliverResult(Void nothing) {
        // Dismissed before the base delivery, so the dialog closes on both success and error.
        DialogUtil.dismissDialog();
        super.deliverResult(nothing);
    }
}
