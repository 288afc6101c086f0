/*
 * Adapts the platform-neutral sleep API to the Hytale server. Hytale players, worlds and command
 * senders are wrapped in the API's PlayerRef, WorldRef and CommandSender types, and unwrapped
 * again when the core asks for an action. Reading or setting world time, waking a player and
 * scanning for sleepers run on the target world's own thread through World.execute. A one-second
 * repeating poll gathers sleeping players, per world or across all worlds, hands them to a
 * SleepManager and asks it to evaluate. startSleepPolling and stopSleepPolling share the pollTask
 * field.
 */
package com.misanix.hytale;

import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSleep;
import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSomnolence;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.misanix.api.CommandExecutor;
import com.misanix.api.CommandSender;
import com.misanix.api.GameMode;
import com.misanix.api.PlayerRef;
import com.misanix.api.SleepAdapter;
import com.misanix.api.WorldRef;
import com.misanix.config.SleepConfig;
import com.misanix.core.SleepManager;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;

public final class HytaleAdapter implements SleepAdapter {
    private final JavaPlugin plugin;
    /**
     * Handle of the running poll, or null when no poll is active.
     */
    private ScheduledFuture<?> pollTask;

    public HytaleAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void logInfo(String message) {
        logger().at(Level.INFO).log(message);
    }

    @Override
    public void logWarn(String message) {
        logger().at(Level.WARNING).log(message);
    }

    @Override
    public void logError(String message, Throwable error) {
        logger().at(Level.SEVERE).withCause(error).log(message);
    }

    @Override
    public Path getDataDirectory() {
        return plugin.getDataDirectory();
    }

    @Override
    public Collection<PlayerRef> getOnlinePlayers() {
        // With no Universe available, an empty list is returned rather than null.
        Universe universe = Universe.get();
        if (universe == null) {
            return Collections.emptyList();
        }
        Collection<com.hypixel.hytale.server.core.universe.PlayerRef> players = universe.getPlayers();
        if (players == null || players.isEmpty()) {
            return Collections.emptyList();
        }
        // Each call builds fresh wrappers in a new mutable list, so wrappers from different calls
        // are distinct objects for the same player.
        return new ArrayList<>(
                players.stream()
                        .map(HytalePlayerRefWrapper::new)
                        .toList()
        );
    }

    @Override
    public Collection<WorldRef> getWorlds() {
        Universe universe = Universe.get();
        if (universe == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(
                universe.getWorlds().values().stream()
                        .map(HytaleWorldRefWrapper::new)
                        .toList()
        );
    }

    @Override
    public void setWorldTime(WorldRef world, long time) {
        // Only WorldRefs created by this adapter can be acted on; any other implementation is
        // silently ignored.
        if (!(world instanceof HytaleWorldRefWrapper hytaleWorld)) {
            return;
        }
        World hytaleWorldInstance = hytaleWorld.world;
        // The change is queued, not applied immediately, so a getWorldTime made right after may
        // still report the old time.
        hytaleWorldInstance.execute(() -> {
            WorldTimeResource timeResource =
                    hytaleWorldInstance.getEntityStore().getStore()
                            .getResource(WorldTimeResource.getResourceType());
            // Convert ticks (0 = 06:00) into hours of the day
            double hours = ((time % 24000L) / 1000.0 + 6.0) % 24.0;
            // Example: time 6000 gives 6.0 + 6.0 = 12 hours (noon), and 18000 gives 24 % 24 = 0
            // hours (midnight). A negative time keeps its sign under Java's %, so -1000 gives 5
            // hours.
            double dayTime = hours / WorldTimeResource.HOURS_PER_DAY;
            timeResource.setDayTime(dayTime, hytaleWorldInstance, hytaleWorldInstance.getEntityStore().getStore());
        });
    }

    @Override
    public long getWorldTime(WorldRef world) {
        if (!(world instanceof HytaleWorldRefWrapper hytaleWorld)) {
            // -1 means the time is unavailable. It is also returned when the date is null or the
            // world thread does not answer within 250 ms.
            return -1L;
        }
        World hytaleWorldInstance = hytaleWorld.world;
        return withWorldThread(hytaleWorldInstance, () -> {
            WorldTimeResource timeResource =
                    hytaleWorldInstance.getEntityStore().getStore()
                            .getResource(WorldTimeResource.getResourceType());
            LocalDateTime dateTime = timeResource.getGameDateTime();
            if (dateTime == null) {
                return -1L;
            }
            double hours = dateTime.getHour() + (dateTime.getMinute() / 60.0) + (dateTime.getSecond() / 3600.0);
            // Inverse of setWorldTime. 00:00 gives (0 - 6 + 24) % 24 = 18, so 18000 ticks. 12:30
            // gives 6.5, so 6500 ticks. The result is rounded to the nearest tick.
            double ticks = ((hours - 6.0 + 24.0) % 24.0) * 1000.0;
            return Math.round(ticks);
        }, -1L);
    }

    @Override
    public void wakePlayer(PlayerRef player) {
        Universe universe = Universe.get();
        if (universe == null || !(player instanceof HytalePlayerRefWrapper hytalePlayer)) {
            return;
        }
        // A player with no world, or whose world the Universe cannot find, is left untouched.
        UUID worldId = hytalePlayer.player.getWorldUuid();
        World world = worldId == null ? null : universe.getWorld(worldId);
        if (world == null) {
            return;
        }
        // The component is written on the player's world thread, as setWorldTime does.
        world.execute(() -> world.getEntityStore().getStore().putComponent(hytalePlayer.player.getReference(),
                PlayerSomnolence.getComponentType(), new PlayerSomnolence(PlayerSleep.FullyAwake.INSTANCE)));
    }

    @Override
    public void broadcastMessage(WorldRef world, String message) {
        if (world instanceof HytaleWorldRefWrapper hytaleWorld) {
            // Reaches only that world's players; non-adapter WorldRefs send nothing.
            hytaleWorld.world.sendMessage(Message.raw(message));
        }
    }

    @Override
    public void broadcastMessageGlobal(String message) {
        Universe universe = Universe.get();
        if (universe != null) {
            universe.sendMessage(Message.raw(message));
        }
    }

    @Override
    public void registerCommand(String name, CommandExecutor executor) {
        CommandRegistry registry = plugin.getCommandRegistry();
        // Every registered name is wrapped in MisaNixCommand, which also requires the
        // scaled-sleep.admin permission.
        registry.registerCommand(new MisaNixCommand(name, executor));
    }

    @Override
    public boolean hasPermission(CommandSender sender, String permission) {
        // The console is always allowed. Senders not wrapped by this adapter are always denied.
        if (sender.isConsole()) {
            return true;
        }
        if (sender instanceof HytaleCommandSenderWrapper wrapper) {
            return wrapper.sender.hasPermission(permission);
        }
        return false;
    }

    @Override
    public PlayerRef getPlayerFromSender(CommandSender sender) {
        Universe universe = Universe.get();
        // Returns null for the console, for senders not created by this adapter, and when no
        // online player matches the sender's UUID.
        if (universe == null || sender.isConsole() || !(sender instanceof HytaleCommandSenderWrapper wrapper)) {
            return null;
        }
        com.hypixel.hytale.server.core.universe.PlayerRef player = universe.getPlayer(wrapper.sender.getUuid());
        return player == null ? null : new HytalePlayerRefWrapper(player);
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public void schedule(Runnable task, long delayMillis) {
        // One-shot run on the shared server executor; the delay is in milliseconds.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    private HytaleLogger logger() {
        return plugin.getLogger();
    }

    /**
     * Any previous poll is cancelled first, so only one runs at a time. cancel(false) lets a run
     * already in progress finish. config.sleep.perWorld is read on every run, so changes to it
     * apply from the next second.
     */
    public void startSleepPolling(SleepManager manager, SleepConfig config) {
        if (pollTask != null) {
            pollTask.cancel(false);
        }

        // The first run starts after one second, then repeats every second. Each run only queues
        // work on world threads and returns.
        pollTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            Universe universe = Universe.get();
            if (universe == null) {
                return;
            }

            if (config.sleep.perWorld) {
                for (World world : universe.getWorlds().values()) {
                    world.execute(() -> {
                        // The key is the world UUID string, the same value
                        // HytaleWorldRefWrapper.getId returns. Each world replaces only its own
                        // entry, and forceEvaluateAll runs once per world per poll.
                        String worldId = world.getWorldConfig().getUuid().toString();
                        // A fresh set every poll, so players who woke up drop out of their world's
                        // entry.
                        Set<String> sleepers = new HashSet<>();
                        for (com.hypixel.hytale.server.core.universe.PlayerRef player : world.getPlayerRefs()) {
                            if (isSleeping(player)) {
                                sleepers.add(player.getUuid().toString());
                            }
                        }
                        manager.setSleepingForKey(worldId, sleepers);
                        manager.forceEvaluateAll();
                    });
                }
            } else {
                // Each world adds its sleepers to this poll's own set from its own thread. The last
                // world to finish replaces the global set with it and evaluates, so an evaluation
                // never sees only some worlds' sleepers.
                Collection<World> worlds = new ArrayList<>(universe.getWorlds().values());
                // A concurrent set, because several world threads add to it at the same time.
                Set<String> globalSleepers = ConcurrentHashMap.newKeySet();
                // Example: with three worlds the counter starts at 3, and the world that brings it
                // to 0 publishes the merged set. With no worlds no task is queued, so the global
                // entry keeps its previous value.
                AtomicInteger pending = new AtomicInteger(worlds.size());
                for (World world : worlds) {
                    world.execute(() -> {
                        for (com.hypixel.hytale.server.core.universe.PlayerRef player : world.getPlayerRefs()) {
                            if (isSleeping(player)) {
                                globalSleepers.add(player.getUuid().toString());
                            }
                        }
                        if (pending.decrementAndGet() == 0) {
                            manager.setSleepingForKey(SleepManager.GLOBAL_KEY, globalSleepers);
                            manager.forceEvaluateAll();
                        }
                    });
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Clearing the field means a later start has nothing old to cancel.
     */
    public void stopSleepPolling() {
        if (pollTask != null) {
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    // Runs the supplier on the world thread, waiting at most 250 ms for the result
    private <T> T withWorldThread(World world, Supplier<T> supplier, T fallback) {
        // On the store's own thread the supplier runs directly; queuing it and then waiting would
        // block the very thread that must run it.
        Store<EntityStore> store = world.getEntityStore().getStore();
        if (store.isInThread()) {
            try {
                return supplier.get();
            } catch (Exception ignored) {
                return fallback;
            }
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        // Any exception in the supplier completes the future with the fallback instead of leaving
        // it pending.
        world.execute(() -> {
            try {
                future.complete(supplier.get());
            } catch (Exception ignored) {
                future.complete(fallback);
            }
        });
        try {
            // On timeout or interruption the fallback is returned. The queued task may still run
            // later, and its result is then discarded.
            return future.get(250, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Any state other than FullyAwake counts as sleeping. A missing component or a null state
     * counts as awake.
     */
    private boolean isSleeping(com.hypixel.hytale.server.core.universe.PlayerRef player) {
        PlayerSomnolence somnolence = player.getComponent(PlayerSomnolence.getComponentType());
        if (somnolence == null) {
            return false;
        }
        PlayerSleep state = somnolence.getSleepState();
        if (state == null) {
            return false;
        }
        return !(state instanceof PlayerSleep.FullyAwake);
    }

    /**
     * Wraps a Hytale player. Its id is the player UUID string, the same form the poll puts into
     * sleeper sets.
     */
    private static final class HytalePlayerRefWrapper implements PlayerRef {
        private final com.hypixel.hytale.server.core.universe.PlayerRef player;

        private HytalePlayerRefWrapper(com.hypixel.hytale.server.core.universe.PlayerRef player) {
            this.player = player;
        }

        @Override
        public String getId() {
            return player.getUuid().toString();
        }

        @Override
        public String getName() {
            return player.getUsername();
        }

        @Override
        public String getWorldId() {
            UUID worldId = player.getWorldUuid();
            return worldId == null ? null : worldId.toString();
        }

        /**
         * The mode comes from the config of the player's world, not from the player. UNKNOWN is
         * returned when the Universe, world UUID or world is missing.
         */
        @Override
        public GameMode getGameMode() {
            Universe universe = Universe.get();
            if (universe == null) {
                return GameMode.UNKNOWN;
            }
            UUID worldId = player.getWorldUuid();
            if (worldId == null) {
                return GameMode.UNKNOWN;
            }
            World world = universe.getWorld(worldId);
            if (world == null) {
                return GameMode.UNKNOWN;
            }
            com.hypixel.hytale.protocol.GameMode mode = world.getWorldConfig().getGameMode();
            // Creative and Adventure map directly; every other Hytale mode maps to SURVIVAL.
            return switch (mode) {
                case Creative -> GameMode.CREATIVE;
                case Adventure -> GameMode.ADVENTURE;
                default -> GameMode.SURVIVAL;
            };
        }

        @Override
        public boolean isAfk() {
            return false;
        }
    }

    private static final class HytaleWorldRefWrapper implements WorldRef {
        private final World world;

        private HytaleWorldRefWrapper(World world) {
            this.world = world;
        }

        @Override
        public String getId() {
            // The world UUID string, matching the per-world keys used by the poll.
            return world.getWorldConfig().getUuid().toString();
        }

        @Override
        public String getName() {
            return world.getName();
        }
    }

    /**
     * Wraps a Hytale command sender. hasPermission and getPlayerFromSender unwrap it through the
     * sender field.
     */
    private static final class HytaleCommandSenderWrapper implements CommandSender {
        private final com.hypixel.hytale.server.core.command.system.CommandSender sender;

        private HytaleCommandSenderWrapper(com.hypixel.hytale.server.core.command.system.CommandSender sender) {
            this.sender = sender;
        }

        @Override
        public String getName() {
            return sender.getDisplayName();
        }

        @Override
        public boolean isConsole() {
            // The console is recognised by type alone.
            return sender instanceof ConsoleSender;
        }

        @Override
        public void sendMessage(String message) {
            sender.sendMessage(Message.raw(message));
        }
    }

    private final class MisaNixCommand extends AbstractCommand {
        private final CommandExecutor executor;

        private MisaNixCommand(String name, CommandExecutor executor) {
            super(name, "Scaled sleep commands");
            this.executor = executor;
            // Extra arguments are allowed so that everything after the command name reaches the
            // executor.
            setAllowsExtraArguments(true);
            requirePermission("scaled-sleep.admin");
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            String input = context.getInputString();
            // A null input is treated as empty, which yields no arguments.
            String normalized = input == null ? "" : input.trim();
            if (normalized.startsWith("/")) {
                normalized = normalized.substring(1);
            }
            // Example: "/sleep set 50" becomes "sleep set 50", then the parts [sleep, set, 50].
            String[] parts = normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
            // The first token is the command name and is dropped, so the example passes [set, 50].
            // A bare name yields an empty array.
            String[] args = parts.length <= 1 ? new String[0] : Arrays.copyOfRange(parts, 1, parts.length);
            executor.execute(new HytaleCommandSenderWrapper(context.sender()), args);
            // The executor has already run synchronously by this point, so an already-completed
            // future is returned.
            return CompletableFuture.completedFuture(null);
        }
    }
}
