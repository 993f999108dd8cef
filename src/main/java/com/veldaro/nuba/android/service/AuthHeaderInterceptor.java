/*
 * Adds headers to each outgoing request: a fixed version header, then Authorization from the
 * credentials' label and a space id from their id, each only when non-null. The credentials object
 * is read on every request, so its current values apply.
 */
package com.veldaro.nuba.android.service;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.veldaro.nuba.util.SelectableItem;

import java.io.IOException;

class AuthHeaderInterceptor implements Interceptor {

    private final SelectableItem credentials;

    AuthHeaderInterceptor(SelectableItem credentials) {
        this.credentials = credentials;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        //always add version
        Request.Builder builder = chain.request().newBuilder()
                .header("v", "5");

        String auth = credentials.getLabel();
        if (auth != null) {
            builder = builder.addHeader("Authorization", auth);
        }

        Long spaceId = credentials.getId();
        if (spaceId != null) {
            builder = builder.addHeader("spaceid", spaceId + "");
        }

        Request request = builder.build();

        return chain.proceed(request);
    }
}
