/*
 * Every server-facing call the core makes goes through this interface: logging, players and
 * worlds, world time, waking, messages, commands, permissions, and time and scheduling.
 * SleepManager reads the clock through currentTimeMillis for debouncing and delays skips through
 * schedule.
 */
package com.misanix.api;

import java.nio.file.Path;
import java.util.Collection;

/**
 * Adapter interface that isolates core logic from Hytale SDK calls.
 */
public interface SleepAdapter {
    void logInfo(String message);

    void logWarn(String message);

    void logError(String message, Throwable error);

    Path getDataDirectory();

    Collection<PlayerRef> getOnlinePlayers();

    Collection<WorldRef> getWorlds();

    void setWorldTime(WorldRef world, long time);

    /**
     * A negative result makes SleepManager refuse to skip whenever a minimum time is set.
     */
    long getWorldTime(WorldRef world);

    void wakePlayer(PlayerRef player);

    void broadcastMessage(WorldRef world, String message);

    void broadcastMessageGlobal(String message);

    void registerCommand(String name, CommandExecutor executor);

    boolean hasPermission(CommandSender sender, String permission);

    PlayerRef getPlayerFromSender(CommandSender sender);

    long currentTimeMillis();

    /**
     * The delay is in milliseconds; SleepManager passes skipDelaySeconds times 1000.
     */
    void schedule(Runnable task, long delayMillis);
}
