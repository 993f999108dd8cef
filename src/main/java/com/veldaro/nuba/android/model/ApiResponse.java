/*
 * Abstract base for server replies that Jackson fills from JSON, skipping unknown JSON properties.
 * It carries a response code and a message, and holds a RestResponse that is kept out of JSON.
 * isOK reads the code to decide whether the reply counts as a success.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ApiResponse {
    @JsonProperty
    protected ResponseCode responseCode;

    @JsonProperty
    protected String responseMessage;

    /**
     * JsonIgnore means Jackson neither reads nor writes this field, so it gets a value only
     * through the two setRestResponse overloads.
     */
    @JsonIgnore
    protected RestResponse restResponse;

    public void setResponseCode(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public void setRestResponse(RestResponse restResponse) {
        this.restResponse = restResponse;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public RestResponse getRestResponse() {
        return restResponse;
    }

    /**
     * Sets the rest response and the code together, replacing any code Jackson parsed.
     */
    public void setRestResponse(RestResponse restResponse, ResponseCode responseCode){
        this.restResponse = restResponse;
        this.responseCode = responseCode;
    }

    /**
     * A missing code counts as success, so a reply whose code was never set, or was set to null,
     * passes just like one with ResponseCode.OK.
     */
    public boolean isOK(){
        return getResponseCode() == null || getResponseCode().equals(ResponseCode.OK);
    }

    public void setResponseMessage(String responseMessage){
        this.responseMessage = responseMessage;
    }
}
