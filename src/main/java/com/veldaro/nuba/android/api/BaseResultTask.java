/*
 * Base for background tasks whose result is itself an ApiResponse. Subclasses implement runTask,
 * and runSafely calls it; if runTask throws, runSafely writes an error code and message into a
 * caller-supplied default object and returns that object instead. The class is also a Spring
 * ResponseErrorHandler whose hasError returns true and whose handleError does nothing.
 */
package com.veldaro.nuba.android.api;

import android.os.AsyncTask;
import android.util.Log;

import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.model.ApiResponse;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.rest.RestException;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;

/**
 * Generic Rest operation with ApiResponse return type.
 */
abstract class BaseResultTask<T extends ApiResponse> extends AsyncTask<Object, T, T> implements ResponseErrorHandler {

    @Override public void handleError(ClientHttpResponse response) {

    }

    /**
     * Together with the empty handleError, this handler raises no exception of its own for any
     * response it is given.
     */
    @Override public boolean hasError(ClientHttpResponse response) {
        return true;
    }

    abstract T runTask(Object... args) throws Exception;


    /**
     * Exceptions from runTask never escape. Success returns runTask's own object, and any failure
     * returns default_ with its fields set, so callers pass a fresh instance such as new
     * ScheduleResponse().
     */
    T runSafely(T default_, String TAG, Object... args) {
        try {
            return runTask(args);
        } catch (RestException ex) {
            // When the server sent an error body, that body and the error code are stored
            // together. Otherwise only the exception's code and message are copied.
            if (ex.getResponse() != null) {
                default_.setRestResponse(ex.getResponse(), ex.getErrorCode());
            } else {
                default_.setResponseCode(ex.getErrorCode());
                default_.setResponseMessage(ex.getErrorMessage());

            }

        } catch (RestClientException ex) {
            default_.setResponseCode(ResponseCode.NETWORK_ERROR);
            default_.setResponseMessage(ResourceStrings.getNetworkError());
            Log.e(TAG, "doJobAndHandleExceptions;Exception;" + ex.getMessage());
        } catch (Exception ex) {
            default_.setResponseCode(ResponseCode.SYSTEM_ERROR);
            default_.setResponseMessage(ResourceStrings.getUnknownError());
            Log.e(TAG, "doJobAndHandleExceptions;Exception;" + ex.getMessage());
        }
        // Reached only after one of the catches, since the success path returns inside the try.
        return default_;
    }
}
