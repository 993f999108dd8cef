package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;

/**
 * Base callback for async post of a status
 * event to the server.
 *
 */
public interface EventCallback<T> {
    /**
     * Both calls receive the original params. onSuccess gets the status object; onError gets code,
     * message and raw response.
     */
    void onSuccess(ResponseCode code, T status, String message, EventTaskParams params);

    void onError(ResponseCode code, String message, RestResponse response, EventTaskParams params);


}
