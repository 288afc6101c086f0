/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.protocol.GameMode;

import java.util.UUID;

public final class WorldConfig {
    private final UUID uuid = UUID.randomUUID();
    private final GameMode gameMode;

    WorldConfig(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public UUID getUuid() {
        return uuid;
    }

    public GameMode getGameMode() {
        return gameMode;
    }
}
