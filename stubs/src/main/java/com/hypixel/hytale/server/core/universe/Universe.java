/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The server's worlds, by name in the order they were made, and its online players. */
public final class Universe {
    private static volatile Universe instance;
    private volatile Map<String, World> worlds = Map.of();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    /** Becomes the universe that get() returns. */
    public Universe() {
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public synchronized void addWorld(World world) {
        Map<String, World> copy = new LinkedHashMap<>(worlds);
        copy.put(world.getName(), world);
        worlds = copy;
    }

    public void addPlayer(PlayerRef player) {
        players.put(player.getUuid(), player);
    }

    public void removePlayer(PlayerRef player) {
        players.remove(player.getUuid());
    }

    public Collection<PlayerRef> getPlayers() {
        return List.copyOf(players.values());
    }

    public PlayerRef getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    public World getWorld(UUID uuid) {
        return worlds.values().stream()
                .filter(world -> world.getWorldConfig().getUuid().equals(uuid))
                .findFirst().orElse(null);
    }

    public void sendMessage(Message message) {
        message.print("everyone");
    }
}
