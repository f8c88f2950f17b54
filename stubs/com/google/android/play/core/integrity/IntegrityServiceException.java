/*
 * STAND-IN: Play Integrity's failure, with its error code (IntegrityErrorCode's values).
 */
package com.google.android.play.core.integrity;

public class IntegrityServiceException extends Exception {
    /**
     * The public API keeps these codes in IntegrityErrorCode, not on this exception.
     */
    public static final int PLAY_SERVICES_NOT_FOUND = -6;
    public static final int NONCE_TOO_SHORT = -10;
    public static final int NONCE_TOO_LONG = -11;
    public static final int NONCE_IS_NOT_BASE64 = -13;
    public static final int CLOUD_PROJECT_NUMBER_IS_INVALID = -16;

    private final int errorCode;

    IntegrityServiceException(int errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
