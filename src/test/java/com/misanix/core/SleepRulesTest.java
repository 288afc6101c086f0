/*
 * Tests RequiredSleepCalculator and SleepManager without a server. FakeAdapter stands in for the
 * platform, with a settable world time, a settable clock and a list recording broadcasts, and its
 * schedule runs each task at once, so evaluation finishes inside forceEvaluateAll. sleepingManager
 * builds the shared setup of world "w" with player "a" sleeping and no skip delay. Tests then add
 * players or change config and read back adapter.worldTime or adapter.messages, a skip showing up
 * as the time being set to setTimeTo.
 */
package com.misanix.core;

import com.misanix.api.CommandExecutor;
import com.misanix.api.CommandSender;
import com.misanix.api.GameMode;
import com.misanix.api.PlayerRef;
import com.misanix.api.SleepAdapter;
import com.misanix.api.WorldRef;
import com.misanix.config.SleepConfig;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules behind a night skip, on an adapter whose time and clock the test sets. */
class SleepRulesTest {
    /**
     * World time the debounce and message tests start from; with the default minimum time a skip
     * goes through there.
     */
    private static final long NIGHT = 16000;

    @Test
    void requiredSleepersRoundUpWithinTheMinimumTheCapAndTheEligible() {
        // Defaults use requiredPercent 0.25: 0 eligible need 0, 7 need 2 (1.75 rounded up), 2 need
        // 1 (0.5 rounded up).
        RequiredSleepCalculator calculator = new RequiredSleepCalculator();
        SleepConfig.SleepSettings settings = new SleepConfig.SleepSettings();
        assertEquals(0, calculator.requiredSleepers(0, settings));
        assertEquals(2, calculator.requiredSleepers(7, settings));
        assertEquals(1, calculator.requiredSleepers(2, settings));
        settings.minimumRequired = 5;
        // The minimum of 5 is cut down to the 3 eligible.
        assertEquals(3, calculator.requiredSleepers(3, settings));
        settings.maximumRequired = 4;
        // With 7 eligible the minimum of 5 would apply, but the cap of 4 wins.
        assertEquals(4, calculator.requiredSleepers(7, settings));
    }

    @Test
    void minimumTimeIsAnHourRawTicksOrOff() {
        // A small minimumTime such as 21 is read as an hour, expected to mean world time 15000:
        // one tick earlier does not skip.
        assertFalse(skips(21, 14999));
        assertTrue(skips(21, 15000));
        // 17000 is taken as raw ticks and compared directly.
        assertFalse(skips(17000, 16999));
        assertTrue(skips(17000, 17000));
        // 0 turns the check off, so even 6000 skips.
        assertTrue(skips(0, 6000));
    }

    @Test
    void debounceDropsASecondSkipWithinItsSeconds() {
        FakeAdapter adapter = new FakeAdapter(NIGHT);
        SleepManager manager = sleepingManager(adapter, new SleepConfig());
        // The first skip sets the time and starts the debounce at adapter.now; the time is then
        // put back to night so that a second skip would be visible.
        manager.forceEvaluateAll();
        adapter.worldTime = NIGHT;
        // 9999 ms later is still inside the default window, so the time must stay at NIGHT.
        adapter.now += 9999;
        manager.forceEvaluateAll();
        assertEquals(NIGHT, adapter.worldTime);
        // At exactly 10000 ms the window is over and the time is set to 1000 again.
        adapter.now += 1;
        manager.forceEvaluateAll();
        assertEquals(1000, adapter.worldTime);
    }

    @Test
    void messagePlaceholdersAreReplacedAndUnknownOnesKept() {
        FakeAdapter adapter = new FakeAdapter(NIGHT);
        adapter.players.add(new Player("b", GameMode.SURVIVAL));
        adapter.players.add(new Player("c", GameMode.SURVIVAL));
        SleepConfig config = new SleepConfig();
        // Three eligible players: 25% of 3 rounds up to 1 required, a alone sleeps, and 1 of 3 is
        // 33%; {other} is no placeholder and must stay as typed.
        config.sleep.message.template = "{sleeping}/{required} of {eligible} ({percent}%) {other}";
        sleepingManager(adapter, config).forceEvaluateAll();
        // Exactly one broadcast, the skip message, is expected.
        assertEquals(List.of("1/1 of 3 (33%) {other}"), adapter.messages);
    }

    private boolean skips(int minimumTime, long worldTime) {
        FakeAdapter adapter = new FakeAdapter(worldTime);
        SleepConfig config = new SleepConfig();
        config.sleep.minimumTime = minimumTime;
        sleepingManager(adapter, config).forceEvaluateAll();
        // A skip is seen as the time having been set to setTimeTo.
        return adapter.worldTime == config.sleep.setTimeTo;
    }

    /** Player "a" sleeps in world "w". */
    private SleepManager sleepingManager(FakeAdapter adapter, SleepConfig config) {
        // A zero delay, together with schedule running tasks at once, makes the skip happen inside
        // forceEvaluateAll; the passed config is changed in place.
        config.sleep.skipDelaySeconds = 0;
        adapter.players.add(new Player("a", GameMode.SURVIVAL));
        SleepManager manager = new SleepManager(adapter, config);
        // Marks a sleeping under key "w", the id that every Player and the only World use.
        manager.setSleepingForKey("w", Set.of("a"));
        return manager;
    }

    /**
     * Component names match PlayerRef's getters, so the record's accessors implement them; every
     * player is in world "w" and never AFK.
     */
    private record Player(String getId, GameMode getGameMode) implements PlayerRef {
        @Override
        public String getName() {
            return getId;
        }

        @Override
        public String getWorldId() {
            return "w";
        }

        @Override
        public boolean isAfk() {
            return false;
        }
    }

    /**
     * Same trick as Player: the components are the getters WorldRef asks for.
     */
    private record World(String getId, String getName) implements WorldRef {
    }

    private static final class FakeAdapter implements SleepAdapter {
        private final List<PlayerRef> players = new ArrayList<>();
        private final List<String> messages = new ArrayList<>();
        /**
         * One time shared by all worlds, read and written by the manager and checked by the tests.
         */
        private long worldTime;
        /**
         * Clock the tests move forward by hand to cross the debounce window.
         */
        private long now = 1_000_000;

        private FakeAdapter(long worldTime) {
            this.worldTime = worldTime;
        }

        @Override
        public void logInfo(String message) {
        }

        @Override
        public void logWarn(String message) {
        }

        @Override
        public void logError(String message, Throwable error) {
        }

        @Override
        public Path getDataDirectory() {
            return null;
        }

        @Override
        public Collection<PlayerRef> getOnlinePlayers() {
            return players;
        }

        @Override
        public Collection<WorldRef> getWorlds() {
            return List.of(new World("w", "w"));
        }

        @Override
        public void setWorldTime(WorldRef world, long time) {
            worldTime = time;
        }

        @Override
        public long getWorldTime(WorldRef world) {
            return worldTime;
        }

        @Override
        public void wakePlayer(PlayerRef player) {
        }

        /**
         * Both broadcast methods append to the same list, so tests see messages of either scope.
         */
        @Override
        public void broadcastMessage(WorldRef world, String message) {
            messages.add(message);
        }

        @Override
        public void broadcastMessageGlobal(String message) {
            messages.add(message);
        }

        @Override
        public void registerCommand(String name, CommandExecutor executor) {
        }

        @Override
        public boolean hasPermission(CommandSender sender, String permission) {
            return false;
        }

        @Override
        public PlayerRef getPlayerFromSender(CommandSender sender) {
            return null;
        }

        @Override
        public long currentTimeMillis() {
            return now;
        }

        /**
         * Runs the task right away and ignores the delay.
         */
        @Override
        public void schedule(Runnable task, long delayMillis) {
            task.run();
        }
    }
}
