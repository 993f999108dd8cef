/*
 * Forwards Retrofit call outcomes to a TaskListener. A 2xx response becomes onSuccess with OK and
 * the body, and a non-2xx response becomes onError with the parsed server error. A failed call
 * becomes onError with NETWORK_ERROR or SYSTEM_ERROR, and a message string is never passed.
 */
package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.service.ApiClient;

import java.io.IOException;

/**
 * Adapts call callbacks to a TaskListener.
 */
public class CallbackAdapter<T> implements retrofit2.Callback<T> {
    private final TaskListener<T> callback;

    public CallbackAdapter(TaskListener<T> callback) {
        this.callback = callback;
    }


    @Override
    public void onResponse(retrofit2.Call<T> call, retrofit2.Response<T> response) {
        if (response.isSuccessful()) {
            callback.onSuccess(ResponseCode.OK, response.body(), null);
        } else {
            RestResponse error = ApiClient.parseError(response.errorBody());
            // If parseError returns null, SERVER_ERROR is used and the details are null.
            callback.onError((error != null) ? error.getCode() : ResponseCode.SERVER_ERROR, null, error);
        }
    }

    @Override
    public void onFailure(retrofit2.Call<T> call, Throwable t) {

        // I/O failures count as network errors; every other Throwable is reported as a system
        // error.
        if (t instanceof IOException) {
            callback.onError(ResponseCode.NETWORK_ERROR, null, null);
        } else {
            callback.onError(ResponseCode.SYSTEM_ERROR, null, null);
        }

    }
}
