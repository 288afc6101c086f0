/*
 * Online player view; getId keys the sleeper sets, and a null getWorldId makes the player
 * ineligible.
 */
package com.misanix.api;

public interface PlayerRef {
    String getId();

    String getName();

    String getWorldId();

    GameMode getGameMode();

    boolean isAfk();
}
