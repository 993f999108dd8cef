/*
 * Deletes a place on the server through the REST client given as the first task argument. On
 * completion it dismisses the DialogUtil dialog and hands the returned Place to the
 * DeleteListener.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;

import com.veldaro.nuba.R;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DialogUtil;

public class DeleteTask extends LocationTask {
    private final DeleteListener listener;

    public DeleteTask(DeleteListener listener, Activity activity, Place result) {
        super(activity, result, R.string.progress_deletingSomething);
        this.listener = listener;
    }

    protected void deliverDelete(Place result) {
        DialogUtil.dismissDialog();
        listener.onDeleted(result);
    }

    @Override
    Place doJob(Object... args) {
        // The place comes from the superclass field set in the constructor. Only the client is
        // taken from args.
        return ((NubaRestClient) args[0]).deleteLocation(result);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast passes a null result through to the listener unchanged.
        deliverDelete((Place) result);
    }
}
