package com.veldaro.nuba.android.service;

import a.ab;
import a.ad;
import a.v;

import com.veldaro.nuba.util.Identifiable;

import java.io.IOException;

/**
 * The version header goes on every request. Authorization and spaceid are added only when the
 * credentials hold a non-null value.
 */
class AuthHeaderInterceptor implements v {

    private final Identifiable credentials;

    AuthHeaderInterceptor(Identifiable credentials) {
        this.credentials = credentials;
    }

    @Override
    public ad a(v.a_2 chain) throws IOException {
        //always add version
        ab.a_2 builder = chain.a().e()
                .a("v", "5");

        String auth = credentials.getLabel();
        if (auth != null) {
            builder = builder.b("Authorization", auth);
        }

        Long spaceId = credentials.getId();
        if (spaceId != null) {
            // The id is sent as decimal text, for example 42L becomes "42".
            builder = builder.b("spaceid", spaceId + "");
        }

        ab request = builder.a();

        return chain.a(request);
    }
}
