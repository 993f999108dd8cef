package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.service.ApiClient;

import java.io.IOException;

/**
 * Adapts call callbacks to a TaskListener.
 */
public class CallbackAdapter<T> implements c.d<T> {
    private final TaskListener<T> callback;

    public CallbackAdapter(TaskListener<T> callback) {
        this.callback = callback;
    }


    @Override
    public void a(c.b_2<T> call, c.l<T> response) {
        if (response.a()) {
            callback.onSuccess(ResponseCode.OK, response.b(), null);
        } else {
            // When parseError returns null, SERVER_ERROR is reported with no details. Neither
            // branch passes a message.
            RestResponse error = ApiClient.parseError(response.c());
            callback.onError((error != null) ? error.getCode() : ResponseCode.SERVER_ERROR, null, error);
        }
    }

    @Override
    public void a(c.b_2<T> call, Throwable t) {

        // IOException and its subclasses map to NETWORK_ERROR. Every other Throwable maps to
        // SYSTEM_ERROR.
        if (t instanceof IOException) {
            callback.onError(ResponseCode.NETWORK_ERROR, null, null);
        } else {
            callback.onError(ResponseCode.SYSTEM_ERROR, null, null);
        }

    }
}
