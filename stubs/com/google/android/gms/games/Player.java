/*
 * STAND-IN: Google Play Games' player.
 */
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();

    /** The icon's URL, or null when the player has none. */
    String getIconImageUrl();
}
