/*
 * Sends a check-in, check-out or other status event for a location to the server and reports the
 * outcome through an EventCallback. onPreExecute shows a progress message chosen by the check
 * type. fetch builds an Event from the params, the stored note, the device id, build info and the
 * given Location, which it flags if mocked, and posts it with the REST client. deliverResult reads
 * either the response or the error fields inherited from the base class, calls onSuccess or
 * onError, and then calls reset. fetch expects the REST client and a Location as its first two
 * arguments.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.Event;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DeviceChecks;
import com.veldaro.nuba.util.DeviceInfo;
import com.veldaro.nuba.util.DialogUtil;

import java.lang.ref.WeakReference;

/**
 * Posts a check-in status event to the server off the main thread.
 *
 */
public class EventTask extends BaseRestTask<CheckinStatus> {

    private static final String TAG = "LN_" + EventTask.class.getSimpleName();
    private final EventTaskParams params;
    private WeakReference<Activity> activityRef;
    private WeakReference<Context> contextRef;
    private final EventCallback<CheckinStatus> callback;

    public EventTask(ApplicationSession session, Activity activity, Context context, EventCallback<CheckinStatus> callback, EventTaskParams params) {
        // The base class gets no listener. Outcomes go only through the EventCallback kept here.
        super(session, null);
        this.callback = callback;
        this.activityRef = new WeakReference<Activity>(activity);
        this.contextRef = new WeakReference<Context>(context);
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activityRef != null) {
            // IN shows the checking-in label, OUT the checking-out label, and any other type the
            // status label.
            DialogUtil.showProgress(activityRef.get(),
                    null,
                    (params.getType() == CheckType.IN) ?
                            ResourceStrings.getCheckingInLabel() :
                            (params.getType() == CheckType.OUT) ?
                                    ResourceStrings.getCheckingOutLabel() :
                                    ResourceStrings.getCheckingInStatus(),
                    null);
        }
    }

    protected Void runRequest(Object... args) {
        super.runJob(TAG, args);
        return null;
    }

    @Override
    org.springframework.http.ResponseEntity<CheckinStatus> fetch(Object... args) {
        NubaRestClient client = (NubaRestClient) args[0];
        Location location = (Location) args[1];

        // contextRef.get() is dereferenced without a check, so the context must still exist when
        // the background work runs.
        boolean isMockLocation = DeviceChecks.isMockLocation(location, contextRef.get().getContentResolver());
        // A check-in carries no note; every other type carries the stored one.
        Event event = new Event(
                params.getType(),
                params.getLocId(),
                (params.getType() == CheckType.IN)
                        ? null
                        : ApplicationSession.getDataStore().getNote(),
                DeviceInfo.getInstance().getDeviceUuid(contextRef.get()).toString(),
                params.getDebug(),
                Build.MODEL,
                Build.VERSION.RELEASE,
                params.getSource(),
                params.getTag(),
                location,
                isMockLocation);
        // The posted result becomes the inherited response that deliverResult reads.
        return client.postStatus(event);

    }


    @Override
    protected void deliverResult(Void result) {
        if (activityRef != null) {
            DialogUtil.dismissDialog();
        }

        if (response != null) {
            if (params.getType() == CheckType.OUT || params.getType() == CheckType.CHANGE) {
                // OUT and CHANGE clear the note only on success.
                session.setNote(null);
            }
            // A 201 Created status is reported as SAME_STATUS and any other success as OK. The
            // body is read twice here, so a success response has to carry one.
            callback.onSuccess(
                    (response.getStatusCode() == org.springframework.http.HttpStatus.CREATED)
                            ? ResponseCode.SAME_STATUS : ResponseCode.OK,
                    response.getBody(),
                    response.getBody().getResponseMessage(),
                    params);
        } else {
            // errorDetails may be null. When present, it is tagged with this task's check type
            // before it goes to onError.
            if (errorDetails != null) {
                errorDetails.setType(params.getType());
            }
            callback.onError(status, errorMessage, errorDetails, params);
        }

        // Runs only after one of the two callbacks has returned.
        reset();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Always yields null. The outcome reaches deliverResult through the inherited fields
        // instead.
        return runRequest(objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Void) result);
    }
}
