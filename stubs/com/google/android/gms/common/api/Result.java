/*
 * STAND-IN: Google Play services' result of an API call (the supertype of Status and of each
 * call's result type).
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
