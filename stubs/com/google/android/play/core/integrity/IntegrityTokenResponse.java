/*
 * STAND-IN: Play Integrity's token response.
 */
package com.google.android.play.core.integrity;

public final class IntegrityTokenResponse {
    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
