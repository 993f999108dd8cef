/*
 * Error body that Gson fills in ErrorResponseHandler. The Integer constructor decodes through
 * ResponseCode.valueOf, so an unknown code becomes SYSTEM_ERROR, and Lombok @Data adds the
 * accessors.
 */
package com.veldaro.nuba.android.model;

import java.util.ArrayList;

import lombok.Data;

@Data
public class RestResponse {

    ResponseCode code;
    String message;
    ArrayList<NamedEntity> data;
    CheckType type;

    public RestResponse(Integer code, String message) {
        this.code = ResponseCode.valueOf(code);
        this.message = message;
    }
}
