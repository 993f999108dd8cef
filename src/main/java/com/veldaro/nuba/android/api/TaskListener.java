/*
 * Receives the outcome of a REST task, either onSuccess with a status, body and message or onError
 * with a status, message and server error details. Callers in this package pass null for the
 * message or details in some cases.
 */
package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.model.ResponseCode;

/**
 * Callbacks for REST task results.
 */
public interface TaskListener<T> {
    void onSuccess(ResponseCode status, T response, String message);

    void onError(ResponseCode status, String message, RestResponse errorDetails);
}
