// Stand-in for Play Games' Player: the signed-in player, as the sign-in named them.
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();
}
