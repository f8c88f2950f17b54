/*
 * STAND-IN: Games.Players of the local Play services: the signed-in account's player (it has no
 * icon).
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.LocalGoogleApiClient;
import com.google.android.gms.common.api.internal.LocalPlayServices;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerEntity;
import com.google.android.gms.games.Players;

public final class LocalPlayers implements Players {
    @Override
    public String getCurrentPlayerId(GoogleApiClient client) {
        LocalGoogleApiClient.checkSignedIn(client);
        return LocalPlayServices.PLAYER_ID;
    }

    @Override
    public Player getCurrentPlayer(GoogleApiClient client) {
        LocalGoogleApiClient.checkSignedIn(client);
        return new PlayerEntity(LocalPlayServices.PLAYER_ID, LocalPlayServices.DISPLAY_NAME, null);
    }
}
