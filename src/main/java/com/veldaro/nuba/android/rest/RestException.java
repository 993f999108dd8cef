/*
 * Unchecked exception that carries a ResponseCode, an optional message, and the parsed
 * RestResponse when a body could be read.
 */
package com.veldaro.nuba.android.rest;

import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;

public class RestException extends RuntimeException {

    private ResponseCode errorCode;
    private String errorMessage;
    private RestResponse response;

    public ResponseCode getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public RestResponse getResponse() {return response;}

    /**
     * No message reaches the superclass, so getMessage returns null and the details live only in
     * these three fields.
     */
    public RestException(ResponseCode errorCode, String errorMessage, RestResponse response) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.response = response;
    }
}
