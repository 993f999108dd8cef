package com.veldaro.nuba.android.model;

import java.lang.reflect.Type;

public class ErrorCodeDeserializer implements com.google.a.k<ResponseCode> {

    /**
     * The ResponseCode.valueOf overload used depends on the type json.e() returns. The int form
     * falls back to SYSTEM_ERROR; the enum-name form throws for unknown names.
     */
    public ResponseCode deserialize(com.google.a.l json, Type type, com.google.a.j context) throws com.google.a.p {
        return ResponseCode.valueOf(json.e());
    }

}
