/*
 * Sends a place to the server with the REST client's createLocation, using the client given as the
 * first task argument. It then dismisses the dialog and hands the returned Place to an
 * UpdateListener.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;

import com.veldaro.nuba.R;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DialogUtil;

/**
 * Creates or updates a location on the server.
 *
 */
public class UpdateTask extends LocationTask {
    private final UpdateListener listener;

    public UpdateTask(UpdateListener listener, Activity activity, Place result) {
        // A positive id selects the updating message. An id of zero or below selects the creating
        // message. In both cases doJob still calls createLocation.
        super(activity, result, result.getId() > 0 ? R.string.progress_updatingSomething : R.string.progress_creatingSomething);
        this.listener = listener;
    }

    protected void deliverUpdate(Place result) {
        DialogUtil.dismissDialog();
        listener.onUpdated(result);
    }

    @Override
    Place doJob(Object... args) {
        return ((NubaRestClient) args[0]).createLocation(result);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverUpdate((Place) result);
    }
}
