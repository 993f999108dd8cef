package com.veldaro.nuba.android.rest;

import android.util.Log;

import com.google.a.f;
import com.google.a.g;
import com.veldaro.nuba.android.model.ErrorCodeDeserializer;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.a.c.a.i;
import org.a.c.j;
import org.a.e.a.h;

/**
 * Every error status reaching a(i) ends in a RestException. The exception carries an app code and,
 * when the body could be read, the parsed response.
 */
class ErrorResponseHandler extends org.a.e.a.a_2 implements h {

    private final static String TAG = "LN_" + ErrorResponseHandler.class.getSimpleName();
    private final f gson;

    public ErrorResponseHandler() {
        // Registers ErrorCodeDeserializer so that ResponseCode fields in error bodies are read
        // through it.
        g gsonBuilder = new g();
        gsonBuilder.a(ResponseCode.class, new ErrorCodeDeserializer());
        gson = gsonBuilder.a();
    }

    @Override
    public void a(i response) {
        try {
            // When a body is parsed, the app code comes from the HTTP status, and the server's own
            // code stays inside the response. With no body, only UNAUTHORIZED and FORBIDDEN get
            // specific codes.
            RestResponse errorResponse = parseErrorBody(response);
            if (errorResponse != null) {
                ResponseCode errorCode = toAppErrorCode(response.c());
                throw new RestException(errorCode, null, errorResponse);
            } else {
                switch (response.c()) {
                    case UNAUTHORIZED:
                        throw new RestException(ResponseCode.WRONG_CREDENTIALS, null, null);
                    case FORBIDDEN:
                        throw new RestException(ResponseCode.NOT_SUFFICIENT_RIGHTS, null, null);
                    default:
                        throw new RestException(ResponseCode.NETWORK_ERROR, null, null);
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.toString());
            throw new RestException(ResponseCode.SYSTEM_ERROR, null, null);
        }
    }

    private RestResponse parseErrorBody(i response) {
        // A length of zero or below returns without reading the body.
        long contentLength = response.b().b();
        if (contentLength < 1)
            return null;
        Logger.debug(TAG, "parseErrorResponse;contentLength;" + contentLength);
        try {
            if (response.a() != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.a()),
                        65728);
                return gson.a(reader, RestResponse.class);
            }
        } catch (Throwable t) {
            Log.d(TAG, "parseErrorResponse;could not parse errorresponse;" + t.toString());
        }
        return null;
    }

    // 300 is treated as an error as well; it maps to MULTIPLE_SPACES
    @Override
    protected boolean a(j status) {
        return super.a(status) || status == j.MULTIPLE_CHOICES;
    }

    /**
     * Only UNAUTHORIZED and MULTIPLE_CHOICES get their own codes. FORBIDDEN with a body therefore
     * gives APPLICATION_ERROR.
     */
    private ResponseCode toAppErrorCode(j status) {
        switch (status) {
            case UNAUTHORIZED:
                return ResponseCode.WRONG_CREDENTIALS;
            case MULTIPLE_CHOICES:
                return ResponseCode.MULTIPLE_SPACES;
            default:
                return ResponseCode.APPLICATION_ERROR;
        }
    }
}
