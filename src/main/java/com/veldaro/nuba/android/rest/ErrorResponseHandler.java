/*
 * Plugged into NubaRestClient's RestTemplate, it decides which HTTP statuses count as errors and
 * converts them to app codes. handleError first tries to read the body with a Gson whose
 * ResponseCode adapter decodes numeric ids. Whether a body was parsed decides which status table
 * applies.
 */
package com.veldaro.nuba.android.rest;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldaro.nuba.android.model.ErrorCodeDeserializer;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Every error status reaching handleError ends in a RestException. The exception carries an app code and,
 * when the body could be read, the parsed response.
 */
class ErrorResponseHandler extends DefaultResponseErrorHandler implements ResponseErrorHandler {

    /**
     * Resolves to "LN_ErrorResponseHandler".
     */
    private final static String TAG = "LN_" + ErrorResponseHandler.class.getSimpleName();
    private final Gson gson;

    public ErrorResponseHandler() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Numeric "code" values in the error body are decoded by id rather than by constant name.
        gsonBuilder.registerTypeAdapter(ResponseCode.class, new ErrorCodeDeserializer());
        gson = gsonBuilder.create();
    }

    @Override
    public void handleError(ClientHttpResponse response) {
        try {
            // With a parsed body, 401 gives WRONG_CREDENTIALS, 300 gives MULTIPLE_SPACES, and
            // every other status, 403 included, gives APPLICATION_ERROR. The server's own code
            // stays in the attached RestResponse.
            RestResponse errorResponse = parseErrorBody(response);
            if (errorResponse != null) {
                ResponseCode errorCode = toAppErrorCode(response.getStatusCode());
                throw new RestException(errorCode, null, errorResponse);
            } else {
                // With no readable body, 401 gives WRONG_CREDENTIALS, 403 gives
                // NOT_SUFFICIENT_RIGHTS, and any other status gives NETWORK_ERROR.
                switch (response.getStatusCode()) {
                    case UNAUTHORIZED:
                        throw new RestException(ResponseCode.WRONG_CREDENTIALS, null, null);
                    case FORBIDDEN:
                        throw new RestException(ResponseCode.NOT_SUFFICIENT_RIGHTS, null, null);
                    default:
                        throw new RestException(ResponseCode.NETWORK_ERROR, null, null);
                }
            }
        } catch (IOException ex) {
            // getStatusCode can throw IOException, which is logged and reported as SYSTEM_ERROR.
            Log.e(TAG, ex.toString());
            throw new RestException(ResponseCode.SYSTEM_ERROR, null, null);
        }
    }

    private RestResponse parseErrorBody(ClientHttpResponse response) {
        long contentLength = response.getHeaders().getContentLength();
        // Spring reports a missing Content-Length header as -1, so a body without that header, or
        // a zero-length body, is never parsed.
        if (contentLength < 1)
            return null;
        Logger.debug(TAG, "parseErrorResponse;contentLength;" + contentLength);
        try {
            if (response.getBody() != null) {
                // Reads with the platform's default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody()),
                        65728);
                return gson.fromJson(reader, RestResponse.class);
            }
        } catch (Throwable t) {
            // Any parse failure is only logged; the null return then selects the no-body table in
            // handleError.
            Log.d(TAG, "parseErrorResponse;could not parse errorresponse;" + t.toString());
        }
        return null;
    }

    // 300 is treated as an error as well; it maps to MULTIPLE_SPACES
    @Override
    protected boolean hasError(HttpStatus status) {
        return super.hasError(status) || status == HttpStatus.MULTIPLE_CHOICES;
    }

    private ResponseCode toAppErrorCode(HttpStatus status) {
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
