/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A world with its own thread, which runs the tasks handed to execute one at a time. */
public final class World {
    private final String name;
    private final WorldConfig worldConfig;
    private volatile Thread thread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        thread = new Thread(task, "World-" + getName());
        thread.setDaemon(true);
        return thread;
    });
    private final EntityStore entityStore = new EntityStore(() -> Thread.currentThread() == thread);

    public World(String name, GameMode gameMode) {
        this.name = name;
        this.worldConfig = new WorldConfig(gameMode);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public List<PlayerRef> getPlayerRefs() {
        return Universe.get().getPlayers().stream()
                .filter(player -> worldConfig.getUuid().equals(player.getWorldUuid()))
                .toList();
    }

    public String getName() {
        return name;
    }

    public void sendMessage(Message message) {
        message.print("world " + name);
    }
}
