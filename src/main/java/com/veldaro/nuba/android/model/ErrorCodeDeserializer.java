package com.veldaro.nuba.android.model;

import java.lang.reflect.Type;

public class ErrorCodeDeserializer implements com.google.gson.JsonDeserializer<ResponseCode> {

    /**
     * The code is read as its numeric id; ResponseCode.valueOf(int) falls back to SYSTEM_ERROR for
     * unknown ids.
     */
    public ResponseCode deserialize(com.google.gson.JsonElement json, Type type, com.google.gson.JsonDeserializationContext context) throws com.google.gson.JsonParseException {
        return ResponseCode.valueOf(json.getAsInt());
    }

}
