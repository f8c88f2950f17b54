/*
 * STAND-IN: Google Play Games' player record.
 */
package com.google.android.gms.games;

public final class PlayerEntity implements Player {
    private final String playerId;
    private final String displayName;
    private final String iconImageUrl;

    public PlayerEntity(String playerId, String displayName, String iconImageUrl) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUrl = iconImageUrl;
    }

    @Override
    public String getPlayerId() {
        return playerId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getIconImageUrl() {
        return iconImageUrl;
    }

    @Override
    public String toString() {
        return "PlayerEntity{playerId=" + playerId + ", displayName=" + displayName + "}";
    }
}
