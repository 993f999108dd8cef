/*
 * Bridges positioning to event submission. A fix starts an EventTask that carries the fix's
 * location and the session's current place id. A null fix is what the finder delivers when its
 * timeout ends without any location. In that case the handler opens a retry-or-close dialog when
 * both a location API and an activity are present, and otherwise reports NO_POSITION. Provider
 * error messages first end the location API's wait and then always reach the performer.
 */
package com.veldaro.nuba.android.location;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.api.EventCallback;
import com.veldaro.nuba.android.api.EventTask;
import com.veldaro.nuba.android.api.EventTaskParams;
import com.veldaro.nuba.android.api.SyncListener;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.EventSource;
import com.veldaro.nuba.android.model.LocationFix;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.Logger;

public class PositioningResultHandler implements PositioningCallback {

    /**
     * Gets onError on every failure path, and is handed to the EventTask when a fix exists.
     */
    private final EventCallback<CheckinStatus> performer;
    /**
     * Optional; when null, no retry dialog is offered and no finish signal is sent.
     */
    private final SyncListener locationApi;
    private final Context context;
    private final Activity activity;
    private final ApplicationSession session;
    private final EventTaskParams params;

    public PositioningResultHandler(EventCallback<CheckinStatus> performer, SyncListener locationApi, Context
            context, Activity activity, ApplicationSession session, EventTaskParams params) {
        this.activity = activity;
        this.performer = performer;
        this.locationApi = locationApi;
        this.context = context;
        this.session = session;
        this.params = params;
    }

    @Override
    public void onPositioningResult(LocationFix fix) {

        Logger.log("LN_LocForEventResultHandler", "handlePositioningResult");
        if (fix == null) {

            // if a location API and an activity are available, offer a retry
            if (locationApi != null && activity != null) {

                // Ends the location API's pending state and clears any open dialog before the
                // retry prompt replaces it.
                locationApi.onFinished();
                DialogUtil.dismissDialog();

                DialogUtil.showDialog(activity, R.string.header_positioning, context.getString(R.string.error_positioning_unsuccessful), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry hands the same params back to the location API so
                                // positioning starts over.
                                locationApi.onSync(null, params);
                            }
                        }, context.getApplicationContext().getString(R.string.action_retry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Close reports HANDLED because the user has already seen the
                                // failure dialog.
                                performer.onError(ResponseCode.HANDLED, null, null, params);
                            }
                        }, context.getApplicationContext().getString(R.string.action_close));
            } else {
                performer.onError(ResponseCode.NO_POSITION, null, null,
                        params);
            }
        } else {
            Logger.log("LN_LocForEventResultHandler", "performEvent");
            EventTask eventTask = new EventTask(session, activity, context, performer, params);

            // With no current place the id falls back to 0L, so a null place sends 0 to the task.
            Place currentSpace = session.getCurrentLocation();
            eventTask.execute(session.getRestClient(), fix.getLocation(), currentSpace != null ? currentSpace.getId
                    () : 0L, EventSource.DEFAULT);
        }
    }

    @Override
    public void onPositioningError(String message) {
        if (locationApi != null) {
            locationApi.onFinished();
        }
        // With an activity the message is shown here and the performer hears HANDLED; without
        // one the performer gets NO_POSITION with the message.
        if (activity != null) {
            DialogUtil.dismissDialog();
            DialogUtil.showDialog(activity, R.string.header_positioning, message);
        }
        performer.onError(activity != null ? ResponseCode.HANDLED : ResponseCode.NO_POSITION, message, null, params);
    }
}
