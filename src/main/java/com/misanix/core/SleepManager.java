/*
 * Records which player ids sleep under each key and decides when to skip the night. The key is a
 * world id in per-world mode or GLOBAL_KEY otherwise. Sleep start and the periodic
 * forceEvaluateAll both call evaluate, which compares eligible sleepers against the required
 * count, applies a debounce, and then schedules skipWorld; that method sets the time, broadcasts
 * and wakes the sleepers. sleepLock guards sleepingByWorld and lastSkipMillis. The snapshot
 * setters let an external poller replace or extend the sleeper sets.
 */
package com.misanix.core;

import com.misanix.api.PlayerRef;
import com.misanix.api.SleepAdapter;
import com.misanix.api.WorldRef;
import com.misanix.config.SleepConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Tracks sleeping players and triggers skip-night behavior.
 */
public final class SleepManager {
    /**
     * Sole key used when perWorld is off, so every sleeper shares one set.
     */
    public static final String GLOBAL_KEY = "__global__";

    private final SleepAdapter adapter;
    private final RequiredSleepCalculator calculator;
    /**
     * Maps a key to player ids that have started sleeping. Entries are removed only by stop,
     * leave, world change or the snapshot setters, so online filtering happens when counting.
     */
    private final Map<String, Set<String>> sleepingByWorld;
    /**
     * Time in milliseconds when a skip was last scheduled per key. A missing key reads as 0, so
     * the first skip is never debounced.
     */
    private final Map<String, Long> lastSkipMillis;
    private final Object sleepLock = new Object();
    /**
     * Last announced progress per key, used to suppress repeated identical messages. It is not
     * guarded by sleepLock.
     */
    private final Map<String, StatusSnapshot> lastProgress;

    private SleepConfig config;

    public SleepManager(SleepAdapter adapter, SleepConfig config) {
        this.adapter = adapter;
        this.config = config;
        this.calculator = new RequiredSleepCalculator();
        this.sleepingByWorld = new HashMap<>();
        this.lastSkipMillis = new HashMap<>();
        this.lastProgress = new HashMap<>();
    }

    public void reload(SleepConfig newConfig) {
        // Swaps the config in place; tracked sleepers and debounce times are kept.
        this.config = newConfig;
    }

    /**
     * TODO: Hook this to Hytale sleep start event and pass the affected player.
     */
    public void onPlayerSleepStart(PlayerRef player) {
        // In per-world mode a player with a null world id is filed under a null key, which HashMap
        // allows.
        String key = sleepKeyFor(player);
        synchronized (sleepLock) {
            sleepingByWorld.computeIfAbsent(key, k -> new HashSet<>()).add(player.getId());
        }
        if (config.sleep.debug) {
            adapter.logInfo("MisaNix: sleep start " + player.getName() + " in " + key);
        }
        evaluate(key);
    }

    /**
     * TODO: Hook this to Hytale sleep stop/wake event and pass the affected player.
     */
    public void onPlayerSleepStop(PlayerRef player) {
        // Unlike sleep start, no evaluation follows a stop.
        String key = sleepKeyFor(player);
        synchronized (sleepLock) {
            Set<String> sleepers = sleepingByWorld.get(key);
            if (sleepers != null) {
                sleepers.remove(player.getId());
            }
        }
        if (config.sleep.debug) {
            adapter.logInfo("MisaNix: sleep stop " + player.getName() + " in " + key);
        }
    }

    /**
     * TODO: Call this when a player disconnects.
     */
    public void onPlayerLeave(PlayerRef player) {
        removeFromAllWorlds(player.getId());
        if (config.sleep.debug) {
            adapter.logInfo("MisaNix: player leave " + player.getName());
        }
    }

    /**
     * TODO: Call this when a player joins and eligibility changes.
     */
    public void onPlayerJoin(PlayerRef player) {
        if (config.sleep.debug) {
            adapter.logInfo("MisaNix: player join " + player.getName());
        }
    }

    /**
     * TODO: Call this when a player changes worlds to update world-based sleep tracking.
     */
    public void onPlayerWorldChange(PlayerRef player, String fromWorldId, String toWorldId) {
        // Clears the player from every key rather than only fromWorldId, so the call works the
        // same in global mode; the world ids are used only in the log line.
        removeFromAllWorlds(player.getId());
        if (config.sleep.debug) {
            adapter.logInfo("MisaNix: world change " + player.getName() + " " + fromWorldId + " -> " + toWorldId);
        }
    }

    public StatusSnapshot getStatus(String worldId) {
        // A null worldId in per-world mode yields zero eligible players, because eligibleCount
        // never matches a null world.
        String key = config.sleep.perWorld ? worldId : GLOBAL_KEY;
        int eligible = eligibleCount(key, worldId);
        int sleeping = sleepingCount(key);
        int required = calculator.requiredSleepers(eligible, config.sleep);
        // Example: 1 of 3 sleeping gives round(33.33) = 33.
        int percent = eligible == 0 ? 0 : (int) Math.round((sleeping * 100.0) / eligible);
        return new StatusSnapshot(eligible, sleeping, required, percent, config.sleep.perWorld);
    }

    private void evaluate(String key) {
        if (!config.sleep.skipNight) {
            return;
        }

        // In per-world mode the key itself is the world id, so it is passed on for eligibility
        // matching and for looking up the world.
        String worldId = config.sleep.perWorld ? key : null;
        int eligible = eligibleCount(key, worldId);
        int sleeping = sleepingCount(key);
        int required = calculator.requiredSleepers(eligible, config.sleep);
        // A required count of 0 means nobody is eligible, so an empty world can never trigger a
        // skip.
        if (required == 0 || sleeping < required) {
            return;
        }

        long now = adapter.currentTimeMillis();
        long last;
        synchronized (sleepLock) {
            last = lastSkipMillis.getOrDefault(key, 0L);
        }
        // Example: with debounceSeconds 10, a skip scheduled at 50,000 ms blocks any other skip
        // for this key until 60,000 ms.
        if ((now - last) < config.sleep.debounceSeconds * 1000L) {
            return;
        }

        if (config.sleep.perWorld) {
            Optional<WorldRef> world = findWorldById(worldId);
            if (world.isEmpty()) {
                adapter.logWarn("MisaNix: world not found for id " + worldId);
                return;
            }
            scheduleSkip(world.get(), key, eligible, sleeping, required);
        } else {
            // Global mode schedules every world with the same key and counts, and each world
            // checks its own time separately.
            for (WorldRef world : adapter.getWorlds()) {
                scheduleSkip(world, key, eligible, sleeping, required);
            }
        }
    }

    /**
     * The timestamp is stamped at scheduling time, not when the skip runs, so evaluate calls
     * during the skip delay are debounced instead of queueing duplicates.
     */
    private void scheduleSkip(WorldRef world, String key, int eligible, int sleeping, int required) {
        if (!meetsSkipConditions(world)) {
            return;
        }
        synchronized (sleepLock) {
            lastSkipMillis.put(key, adapter.currentTimeMillis());
        }

        int delaySeconds = Math.max(0, config.sleep.skipDelaySeconds);
        if (delaySeconds == 0) {
            skipWorld(world, key, eligible, sleeping, required);
            return;
        }

        adapter.schedule(() -> skipWorld(world, key, eligible, sleeping, required), delaySeconds * 1000L);
    }

    private void skipWorld(WorldRef world, String key, int eligible, int sleeping, int required) {
        // Checked again because the world time may have changed during the delay, for example
        // after an earlier skip already moved it past night.
        if (!meetsSkipConditions(world)) {
            return;
        }

        // skipNight was already checked in evaluate, but a reload during the delay can turn it
        // off; the message and the wake still follow.
        if (config.sleep.skipNight) {
            adapter.setWorldTime(world, config.sleep.setTimeTo);
        }
        if (config.sleep.message.enabled) {
            String message = formatMessage(eligible, sleeping, required, config.sleep.message.template);
            // Sent to the skipped world alone in both modes: in global mode every world is skipped,
            // so a message to everyone would reach each player once per world.
            adapter.broadcastMessage(world, message);
        }

        if (config.sleep.debug) {
            adapter.logInfo("MisaNix: skipped night for world " + world.getName());
        }

        // In global mode every scheduled world wakes the same global sleepers, so each player can
        // be woken once per world.
        if (config.sleep.perWorld) {
            wakeSleepersInKey(key);
        } else {
            wakeSleepersInKey(GLOBAL_KEY);
        }
    }

    private void wakeSleepersInKey(String key) {
        Set<String> sleepers;
        synchronized (sleepLock) {
            sleepers = sleepingByWorld.get(key);
            if (sleepers == null || sleepers.isEmpty()) {
                return;
            }
            // The set is copied under the lock so that the adapter calls below run without holding
            // it and are unaffected by concurrent changes. Sleepers are woken but not removed from
            // the set here.
            sleepers = new HashSet<>(sleepers);
        }

        for (PlayerRef player : adapter.getOnlinePlayers()) {
            if (sleepers.contains(player.getId())) {
                adapter.wakePlayer(player);
            }
        }
    }

    /**
     * With no minimum time configured any world time passes; otherwise the world must be at or
     * past the threshold, and a negative time always fails.
     */
    private boolean meetsSkipConditions(WorldRef world) {
        long minimumTime = minimumTimeTicks();
        if (minimumTime > 0) {
            long worldTime = adapter.getWorldTime(world);
            if (worldTime < 0 || worldTime < minimumTime) {
                return false;
            }
        }
        return true;
    }

    private long minimumTimeTicks() {
        int configured = config.sleep.minimumTime;
        if (configured <= 0) {
            return -1;
        }
        if (configured <= 24) {
            // Hours are shifted so that hour 6 maps to tick 0: 21 gives (21 - 6 + 24) % 24 = 15,
            // so 15000 ticks. Hour 6 gives 0, which disables the check in meetsSkipConditions.
            double ticks = ((configured - 6.0 + 24.0) % 24.0) * 1000.0;
            return Math.round(ticks);
        }
        return configured;
    }

    /**
     * Placeholders not present in the template are simply left out; unknown braces stay as they
     * are.
     */
    private String formatMessage(int eligible, int sleeping, int required, String template) {
        int percent = percent(eligible, sleeping);
        return template
            .replace("{sleeping}", String.valueOf(sleeping))
            .replace("{required}", String.valueOf(required))
            .replace("{eligible}", String.valueOf(eligible))
            .replace("{percent}", String.valueOf(percent));
    }

    private int percent(int eligible, int sleeping) {
        return eligible == 0 ? 0 : (int) Math.round((sleeping * 100.0) / eligible);
    }

    /**
     * In global mode every eligible online player counts; in per-world mode only those whose world
     * id equals worldId do.
     */
    private int eligibleCount(String key, String worldId) {
        int count = 0;
        for (PlayerRef player : adapter.getOnlinePlayers()) {
            if (!isEligible(player)) {
                continue;
            }
            if (config.sleep.perWorld) {
                if (worldId != null && worldId.equals(player.getWorldId())) {
                    count++;
                }
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Only eligible online players count, so an AFK or non-survival sleeper never helps skip.
     */
    private int sleepingCount(String key) {
        synchronized (sleepLock) {
            Set<String> sleepers = sleepingByWorld.get(key);
            return sleepers == null ? 0 : (int) adapter.getOnlinePlayers().stream()
                .filter(player -> isEligible(player) && sleepers.contains(player.getId()))
                .count();
        }
    }

    /**
     * A player counts only if online data shows a world, a survival-like mode and not AFK.
     */
    private boolean isEligible(PlayerRef player) {
        if (player == null) {
            return false;
        }
        if (player.getWorldId() == null) {
            return false;
        }
        if (!player.getGameMode().isSurvivalLike()) {
            return false;
        }
        return !player.isAfk();
    }

    private String sleepKeyFor(PlayerRef player) {
        // Where a player is filed depends on the current perWorld setting, so sets written before
        // a reload that changes it sit under the other kind of key.
        return config.sleep.perWorld ? player.getWorldId() : GLOBAL_KEY;
    }

    private Optional<WorldRef> findWorldById(String worldId) {
        if (worldId == null) {
            return Optional.empty();
        }
        for (WorldRef world : adapter.getWorlds()) {
            if (worldId.equals(world.getId())) {
                return Optional.of(world);
            }
        }
        return Optional.empty();
    }

    /**
     * Removes the id from every set but leaves any emptied sets in the map.
     */
    private void removeFromAllWorlds(String playerId) {
        synchronized (sleepLock) {
            for (Set<String> sleepers : sleepingByWorld.values()) {
                sleepers.remove(playerId);
            }
        }
    }

    /**
     * Called on each tick by the plugin; it runs evaluate before the progress check, so a skip and
     * a "not enough" message are not both produced for the same counts.
     */
    public void forceEvaluateAll() {
        if (config.sleep.perWorld) {
            for (WorldRef world : adapter.getWorlds()) {
                evaluate(world.getId());
                maybeAnnounceProgress(world.getId());
            }
        } else {
            evaluate(GLOBAL_KEY);
            maybeAnnounceProgress(GLOBAL_KEY);
        }
    }

    /**
     * Replaces all tracked sleepers with the given map. The caller's sets are stored as they are,
     * not copied, so later removals change them too.
     */
    public void updateSleepingSnapshot(Map<String, Set<String>> snapshot) {
        synchronized (sleepLock) {
            sleepingByWorld.clear();
            sleepingByWorld.putAll(snapshot);
        }
    }

    /**
     * Replaces one key's set with the caller's set, which is stored without copying.
     */
    public void setSleepingForKey(String key, Set<String> sleepers) {
        synchronized (sleepLock) {
            sleepingByWorld.put(key, sleepers);
        }
    }

    /**
     * Merges the ids into the existing global set instead of replacing it.
     */
    public void addSleepingForGlobal(Set<String> sleepers) {
        synchronized (sleepLock) {
            Set<String> current = sleepingByWorld.computeIfAbsent(GLOBAL_KEY, k -> new HashSet<>());
            current.addAll(sleepers);
        }
    }

    /**
     * Announces only while some, but not enough, players sleep. Repeats are suppressed until
     * eligible, sleeping or required changes, or until nobody or enough players sleep.
     */
    public void maybeAnnounceProgress(String key) {
        if (!config.sleep.progressMessage.enabled) {
            return;
        }

        String worldId = config.sleep.perWorld ? key : null;
        int eligible = eligibleCount(key, worldId);
        int sleeping = sleepingCount(key);
        int required = calculator.requiredSleepers(eligible, config.sleep);
        // sleeping at or above required is the skip case, which evaluate handles, so no progress
        // message is sent.
        if (eligible == 0 || sleeping == 0 || sleeping >= required) {
            // Forgotten here, so the same count is announced again once it comes back.
            lastProgress.remove(key);
            return;
        }

        StatusSnapshot snapshot = new StatusSnapshot(eligible, sleeping, required,
            percent(eligible, sleeping), config.sleep.perWorld);
        StatusSnapshot last = lastProgress.get(key);
        // Only eligible, sleeping and required are compared; the percent follows from the first
        // two and perWorld does not change per key.
        if (last != null && last.eligible == snapshot.eligible
            && last.sleeping == snapshot.sleeping
            && last.required == snapshot.required) {
            return;
        }

        lastProgress.put(key, snapshot);

        String message = formatMessage(eligible, sleeping, required, config.sleep.progressMessage.template);
        if (config.sleep.perWorld) {
            findWorldById(worldId).ifPresent(world -> adapter.broadcastMessage(world, message));
        } else {
            adapter.broadcastMessageGlobal(message);
        }
    }
}
