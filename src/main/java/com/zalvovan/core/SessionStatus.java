package com.zalvovan.core;

/**
 * The session's progress, in order.
 */
public enum SessionStatus {
    NONE(0),
    INITIALIZING(1),
    INITIALIZED(2),
    SIGNIN_COMPLETE(3);

    private final int value;

    SessionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Negative when this status comes before the other, 0 when equal, positive after. */
    public int compare(SessionStatus other) {
        return value - other.value;
    }
}
