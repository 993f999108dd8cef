/*
 * Builds the HTTP Basic Authorization value for Spring's HttpAuthentication from a username and
 * password.
 */
package com.veldaro.nuba.android.rest;

import java.nio.charset.StandardCharsets;

class BasicAuthHeader extends org.springframework.http.HttpAuthentication {

    private final String username;
    private final String password;

    public BasicAuthHeader(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Base64-encodes "username:password" as ISO-8859-1 bytes, so "a" and "b" give "Basic YTpi".
     * Characters outside Latin-1 become '?', and a null part is written as "null".
     */
    @Override
    public String getHeaderValue() {
        return String.format("Basic %s",
                org.springframework.util.Base64Utils.encodeToString(
                        String.format("%s:%s", this.username, this.password).getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * Returns null instead of throwing if building the header value fails.
     */
    @Override
    public String toString() {
        try {
            return String.format("Authorization: %s", this.getHeaderValue());
        }
        catch (RuntimeException ex) {
            return null;
        }
    }
}
