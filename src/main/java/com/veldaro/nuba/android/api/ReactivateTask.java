/*
 * Re-enables one location through the REST client, using the LocationTask dialog and error
 * handling, and passes the resulting Place to a LocationCallback when the task finishes.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;

import com.veldaro.nuba.R;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DialogUtil;

/**
 * Reactivate a location. If an exception occurs the returned Place
 * has its response code and message set.
 */
public class ReactivateTask extends LocationTask {
    private final LocationCallback listener;
    private final long itemId;

    public ReactivateTask(LocationCallback listener, Activity activity, long itemId) {
        // No initial Place is given, and the progress title comes from the reactivating string
        // resource.
        super(activity, null, R.string.progress_reactivatingSomething);
        this.listener = listener;
        this.itemId = itemId;
    }


    @Override
    Place doJob(Object... args) {
        NubaRestClient client = (NubaRestClient) args[0];
        // args[0] must be a NubaRestClient. An exception here becomes an error Place through
        // runAndHandle.
        return client.reenableLocation(itemId);
    }

    @Override
    protected void onPostExecute(Object object) {
        notifyComplete((Place) object);
    }

    protected void notifyComplete(Place place) {
        // Dismissed first, so the callback runs with the dialog closed on both success and
        // failure.
        DialogUtil.dismissDialog();
        listener.onComplete(place);
    }
}
