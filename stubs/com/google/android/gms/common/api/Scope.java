/*
 * STAND-IN: Google Play services' OAuth scope (Games.SCOPE_GAMES).
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    /**
     * Play services rejects a null or empty scope URI here; this stub stores it as given, so a
     * null one fails only later, in equals or hashCode.
     */
    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && ((Scope) other).scopeUri.equals(scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
