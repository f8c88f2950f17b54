/*
 * STAND-IN: the Facebook SDK's error (unchecked).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
