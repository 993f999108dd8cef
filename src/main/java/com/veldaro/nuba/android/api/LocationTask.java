/*
 * Base for background operations on a single Place. It shows a titled progress dialog and turns
 * failures into response fields on a Place. doInBackground calls loadLocation, which runs the
 * subclass's doJob through runAndHandle; a thrown exception is replaced by a new Place carrying a
 * location result code and message. Subclasses deliver that Place in onPostExecute. The class also
 * serves as a Spring ResponseErrorHandler that records the error response it is handed.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.veldaro.nuba.R;
import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.ResultCode;
import com.veldaro.nuba.android.rest.RestException;
import com.veldaro.nuba.util.DialogUtil;

import java.lang.ref.WeakReference;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;

/**
 * Superclass for tasks that always do operations on a specific Place.
 */
abstract class LocationTask extends AsyncTask implements ResponseErrorHandler {
    /**
     * Held weakly so the running task does not keep the activity alive. get() may return null once
     * the activity is gone.
     */
    protected final WeakReference<Activity> activityRef;
    protected Place result;
    private int titleResId;
    private ClientHttpResponse errorResponse = null;
    /**
     * Built from the runtime class, so each subclass logs under its own name, e.g.
     * LN_ReactivateTask.
     */
    private final String TAG = "LN_" + this.getClass().getSimpleName();

    LocationTask(Activity activity, Place result, int titleResId) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.result = result;
        this.titleResId = titleResId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The title resource is a format string filled with the localized "the location" text. No
        // message body is shown.
        DialogUtil.showProgress(activityRef.get(),
                ResourceStrings.getFormattedString(titleResId, ResourceStrings.getString(R.string.theLocation)),
                null, null);
    }

    protected Place loadLocation(Object... args) {

        // A new Place is the fallback, so an exception in doJob still yields a Place.
        return runAndHandle(new Place(), this.TAG, args);
    }

    abstract Place doJob(Object... arguments) throws Exception;

    /**
     * Handles the RestException and related exceptions, setting response code and message.
     */
    private Place runAndHandle(Place default_, String TAG, Object... args) {
        // Catches run from specific to general. Any exception that is neither a RestException nor
        // a RestClientException becomes SYSTEM_ERROR.
        try {
            return doJob(args);
        } catch (RestException ex) {
            // The REST error code is mapped into the location result codes, and the exception's
            // message is kept unchanged.
            default_.setResponseCode(ResponseCode.toLocResponseCode(ex.getErrorCode()));
            default_.setResponseMessage(ex.getErrorMessage());
        } catch (RestClientException ex) {
            default_.setResponseCode(ResultCode.NETWORK_ERROR);
            default_.setResponseMessage(ResourceStrings.getNetworkError());
            Log.e(TAG, "doJobAndHandleExceptions;Exception;" + ex.getMessage());
        } catch (Exception ex) {
            default_.setResponseCode(ResultCode.SYSTEM_ERROR);
            default_.setResponseMessage(ResourceStrings.getUnknownError());
            Log.e(TAG, "doJobAndHandleExceptions;Exception;" + ex.getMessage());
        }
        // Reached only after one of the catches, since success returns inside the try.
        return default_;
    }

    @Override protected Object doInBackground(Object[] objects) {
        return loadLocation(objects);
    }

    @Override public void handleError(ClientHttpResponse response) {
        // Keeps only the most recent response. When this object is a RestTemplate's error handler,
        // hasError returning true makes this run for each response.
        errorResponse = response;
    }

    @Override public boolean hasError(ClientHttpResponse response) {
        return true;
    }
}
