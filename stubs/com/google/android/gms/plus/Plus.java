/*
 * STAND-IN: Google+ of Google Play services. The SDK only probes for this class by name
 * (Utils.getAdvertisingId), so it is empty.
 */
package com.google.android.gms.plus;

public final class Plus {
    private Plus() {}
}
