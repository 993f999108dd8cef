/*
 * Runs a subclass-supplied REST fetch in the background and reports the outcome to a TaskListener.
 * runJob is called from a subclass's background work and stores either the fetched ResponseEntity
 * or an error status, message and details in shared fields. deliverResult reads those fields when
 * the task completes, calls onSuccess if a response was stored and onError otherwise, and then
 * clears every field through reset.
 */
package com.veldaro.nuba.android.api;

import android.os.AsyncTask;
import android.util.Log;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.model.ApiResponse;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.rest.RestException;
import com.veldaro.nuba.util.ErrorMessageHelper;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;

/**
 * Generic Rest operation.
 */
abstract class BaseRestTask<T extends ApiResponse> extends AsyncTask {

    ResponseEntity<T> response;
    /**
     * Starts as OK. Only a failed fetch overwrites it, and deliverResult ignores it when a
     * response is present.
     */
    ResponseCode status = ResponseCode.OK;
    String errorMessage = null;
    RestResponse errorDetails = null;
    ApplicationSession session;
    private TaskListener<T> callback;


    BaseRestTask(ApplicationSession session, TaskListener<T> callback) {
        this.callback = callback;
        this.session = session;
    }

    /**
     * Must run before deliverResult. Afterwards either response is set or the error fields
     * describe the failure. RestException is caught first, then RestClientException, then any
     * other Exception.
     */
    void runJob(String TAG, Object... args) {

        try {
            response = fetch(args);


        } catch (RestException ex) {
            status = ex.getErrorCode();
            errorMessage = ex.getErrorMessage();
            errorDetails = ex.getResponse();

            // When the helper derives a message from the server's error details, it replaces the
            // exception's own message; a null result keeps ex.getErrorMessage().
            String serverError = ErrorMessageHelper.getServerErrorMessage(session, errorDetails, status, "resttask");
            if (serverError != null) {
                errorMessage = serverError;
            }

        } catch (RestClientException ex) {
            // Other Spring client failures are reported as a network error with a generic resource
            // string, and the exception text goes only to the log.
            status = ResponseCode.NETWORK_ERROR;
            errorMessage = ResourceStrings.getNetworkError();
            Log.e(TAG, "doJob;Exception;" + ex.getMessage());
        } catch (Exception ex) {
            status = ResponseCode.SYSTEM_ERROR;
            errorMessage = ResourceStrings.getUnknownError();
            Log.e(TAG, "doJob;Exception;" + ex.getMessage());
        }
    }

    /**
     * Subclasses implement the request here. Whatever it throws is turned into a status and
     * message by runJob.
     */
    abstract ResponseEntity<T> fetch(Object... args) throws Exception;

    @Override
    protected void onPostExecute(Object nothing) {
        deliverResult((Void) nothing);
    }

    protected void deliverResult(Void nothing) {

        if (response != null) {
            // HTTP 201 Created is reported as ResponseCode.SAME_STATUS and any other returned
            // status as OK, together with the body and its response message.
            callback.onSuccess(response.getStatusCode() == HttpStatus.CREATED ? ResponseCode.SAME_STATUS : ResponseCode.OK,
                    response.getBody(), response.getBody().getResponseMessage());
        } else {
            callback.onError(status, errorMessage, errorDetails);
        }

        reset();
    }

    /**
     * Nulls every shared field, including the listener and session, so it must stay the last step
     * of delivery.
     */
    void reset() {
        callback = null;
        response = null;
        status = null;
        errorDetails = null;
        errorMessage = null;
        session = null;
    }
}
