/*
 * Fetches the locations list in the background behind a progress dialog. onPreExecute opens the
 * dialog on the listener's activity. The background step runs runJob, which gives a fresh
 * LocationsResponse to the base class's runSafely; runTask supplies the fetch through
 * loadResponse. onPostExecute passes the result to deliver, which closes the dialog and hands the
 * response to the listener.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;

import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.model.ApiResponse;
import com.veldaro.nuba.android.model.LocationsResponse;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DialogUtil;

import org.springframework.http.client.ClientHttpResponse;

/**
 * Fetches the locations list and hands it to a ReportCallback.
 */
public class LocationListTask extends BaseResultTask {
    /**
     * The "LN_" prefix is the same one IntentHandler uses for its log tag.
     */
    private static final String TAG = "LN_" + LocationListTask.class.getSimpleName();
    private final ReportCallback listener;


    public LocationListTask(ReportCallback listener) {

        this.listener = listener;
    }

    @Override
    public void handleError(ClientHttpResponse response) {
        super.handleError(response);
    }

    @Override
    public boolean hasError(ClientHttpResponse response) {
        return super.hasError(response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The listener must also be an Activity. Any other ReportCallback fails with
        // ClassCastException here, before the job runs.
        DialogUtil.showProgress((Activity) listener, ResourceStrings.getFetchDataHeader(), ResourceStrings.getFetchDataLocations(),
                null);
    }

    protected LocationsResponse runJob(Object... args) {
        // If runTask throws, the fresh LocationsResponse comes back with its code and message set
        // by runSafely.
        return (LocationsResponse) super.runSafely(new LocationsResponse(), TAG, args);
    }

    LocationsResponse loadResponse(Object... args) {
        // args[0] must be a NubaRestClient; a missing argument or another type throws here.
        NubaRestClient client = (NubaRestClient) args[0];
        return client.fetchLocations();
    }

    protected void deliver(LocationsResponse response) {
        // Dismisses the progress dialog before the listener sees the result.
        DialogUtil.dismissDialog();
        listener.onReport(response);
    }

    @Override protected Object doInBackground(Object[] objects) {
        return runJob(objects);
    }

    @Override protected void onPostExecute(Object object) {
        // runJob always returns a LocationsResponse, so this cast matches what the background step
        // produced.
        deliver((LocationsResponse) object);
    }

    @Override ApiResponse runTask(Object[] params) throws Exception {
        return loadResponse(params);
    }
}
