/*
 * Runs the plug-in end to end on StandInServer. Each test starts a server on a temporary mods
 * directory, optionally seeding scaled-sleep.json first, then feeds console lines through run and
 * reads the answers from captured System.out. captureConsole must redirect System.out before
 * start, since both the plug-in's answers and the server's time lines are only visible in that
 * stream; stop shuts the plug-in down and restores the console. Because the effects of sleeping
 * can appear later than the line that caused them, those checks poll with await or sleep for a
 * fixed span.
 */
package com.misanix;

import com.hypixel.hytale.server.core.plugin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs of the plug-in, started on the stand-in server and driven by console lines. */
class MisaNixPluginTest {
    /**
     * Config with skipDelaySeconds 0, so tests that wait for a skip need not sit through a delay;
     * start(null) instead leaves the plug-in to create its own config.
     */
    private static final String NO_DELAY = "{\"sleep\": {\"skipDelaySeconds\": 0}}";

    /**
     * A fresh mods directory per test; the server resolves the plug-in's data directory inside it
     * from the manifest name, which config() and the first test expect to be MisaNix.
     */
    @TempDir
    Path mods;
    /**
     * Collects all console output; run and await note its size before acting, so they read only
     * what came later.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private StandInServer server;

    /**
     * Runs before each test, so output from server startup is already captured; autoflush makes
     * each println visible in out at once.
     */
    @BeforeEach
    void captureConsole() {
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void stop() {
        // server stays null when a test fails before start.
        if (server != null) {
            server.stop();
        }
        System.setOut(console);
    }

    @Test
    void startWritesFilesAndStatusCountsEligiblePlayersOfTheSendersWorld() throws Exception {
        start(null);
        assertTrue(Files.exists(mods.resolve("MisaNix/manifest.json")));
        assertTrue(Files.exists(config()));
        // Worlds default and nether are Adventure and sky is Creative; only bob and dave get the
        // admin permission, without which the last test shows players are refused.
        String answers = run("world nether", "world sky Creative", "join alice default", "join bob nether",
                "join carl nether", "join dave sky", "grant bob scaled-sleep.admin", "grant dave scaled-sleep.admin",
                "/misanix status", "as bob /misanix status", "as dave /misanix status");
        // The console has no world, and the expected figures are those of default alone: alice is
        // its one eligible player, and 25% of 1 still rounds up to 1 required.
        assertTrue(answers.contains("-> Console: Eligible: 1, Sleeping: 0, Required: 1, Percent: 0, PerWorld: true"), answers);
        // bob sees nether, where he and carl are eligible.
        assertTrue(answers.contains("-> bob: Eligible: 2,"), answers);
        // dave's world sky is Creative, so nobody there is expected to count.
        assertTrue(answers.contains("-> dave: Eligible: 0,"), answers);
    }

    @Test
    void perWorldSkipHappensAtNightOnlyAndWakesTheSleepers() throws Exception {
        start(NO_DELAY);
        run("join alice default", "sleep alice");
        // Gives a wrong skip time to happen; worlds start at noon, so 12:00 afterwards means
        // sleeping by day did nothing.
        Thread.sleep(1500);
        assertTrue(run("time default").contains("default 12:00"));
        // alice is still asleep, so making it night should skip without a new sleep line.
        run("time default 22:00");
        await(null, "-> world default: 1/1 sleeping (100%). Night skipped!");
        await("time default", "default 07:00");
        // No sleepers left after the skip means alice was woken.
        await("/misanix status", "Sleeping: 0");
    }

    @Test
    void globalModeAfterReloadCountsEligibleSleepersOfAllWorldsAndSkipsEveryWorld() throws Exception {
        start(NO_DELAY);
        run("world nether", "world sky Creative", "join alice default", "join bob nether", "join carl nether",
                "join dave sky", "time default 22:00", "time nether 22:00");
        // Has no effect until the reload below; with requiredPercent 1.0 all three eligible
        // players, alice, bob and carl, are needed.
        Files.writeString(config(), "{\"sleep\": {\"skipDelaySeconds\": 0, \"perWorld\": false, \"requiredPercent\": 1.0}}");
        assertTrue(run("/misanix reload").contains("MisaNix config reloaded."));
        run("sleep alice", "sleep bob");
        // 2 of 3 is 66.7%, announced as 67; dave, in Creative, is not among the 3.
        await(null, "-> everyone: 2/3 sleeping (67%).");
        int from = out.size();
        // dave is not eligible, so his sleep must neither skip nor change the announced count;
        // default still reading 22:00 shows no skip.
        run("sleep dave");
        Thread.sleep(2500);
        String later = out.toString().substring(from);
        assertFalse(later.contains("1/3 sleeping"), later);
        assertTrue(run("time default").contains("default 22:00"), later);
        run("sleep carl");
        // nether alone has only 2 eligible, so 3/3 is the global count, announced under carl's
        // world; both night worlds are then expected at 07:00.
        await(null, "-> world nether: 3/3 sleeping (100%). Night skipped!");
        await("time nether", "nether 07:00");
        await("time default", "default 07:00");
    }

    @Test
    void progressIsAnnouncedWhileNotEnoughSleep() throws Exception {
        start(null);
        // Five eligible players: 25% of 5 is 1.25, rounded up to 2 required, while the 20% shown
        // is 1 of the 5 eligible.
        for (String name : List.of("a", "b", "c", "d", "e")) {
            run("join " + name + " default");
        }
        run("sleep a");
        // The trailing newline proves the line ends there, with no Night skipped! after it.
        await(null, "-> world default: 1/2 sleeping (20%).\n");
        run("wake a");
        // Lets the wake be seen before sleeping again, so the test checks that the same progress
        // is announced a second time.
        Thread.sleep(1500);
        int from = out.size();
        run("sleep a");
        Thread.sleep(1500);
        assertTrue(out.toString().substring(from).contains("-> world default: 1/2 sleeping (20%).\n"), out::toString);
    }

    @Test
    void reloadPicksUpAnEditedFileAndKeepsTheOldConfigOnABrokenOne() throws Exception {
        start(null);
        run("join alice default", "join bob default");
        Files.writeString(config(), "{\"sleep\": {\"requiredPercent\": 1.0}}");
        // requiredPercent 1.0 with two players needs 2.
        assertTrue(run("/misanix reload", "/misanix status").contains("Required: 2,"));
        Files.writeString(config(), "{ broken");
        String answers = run("/misanix reload", "/misanix status");
        assertTrue(answers.contains("-> Console: Failed to reload config. Check server logs."), answers);
        // Still 2, where defaults would give 1 (25% of 2 rounded up), so the broken file left the
        // last good config in place.
        assertTrue(answers.contains("Required: 2,"), answers);
    }

    @Test
    void commandAnswersUsageAndRefusesPlayersWithoutPermission() throws Exception {
        start(null);
        run("join bob default");
        // With no subcommand, or an unknown one, the console gets the usage line.
        assertTrue(run("/misanix").contains("-> Console: Usage: /misanix <reload|status>"));
        assertTrue(run("/misanix foo").contains("-> Console: Usage: /misanix <reload|status>"));
        // bob was never granted scaled-sleep.admin.
        assertTrue(run("as bob /misanix status").contains("-> bob: You do not have permission to use this command."));
    }

    private void start(String config) throws Exception {
        if (config != null) {
            // Writes the file before the server starts so the plug-in reads it at startup; the
            // data directory does not exist yet, hence createDirectories.
            Files.createDirectories(config().getParent());
            Files.writeString(config(), config);
        }
        server = new StandInServer(mods);
    }

    private Path config() {
        return mods.resolve("MisaNix/scaled-sleep.json");
    }

    private String run(String... lines) {
        // Returns only output from after this call began, which can include asynchronous output
        // printed meanwhile.
        int from = out.size();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString().substring(from);
    }

    /** Waits until the console shows expected, running line each time when it is given. */
    private void await(String line, String expected) throws InterruptedException {
        // Tries up to 50 times 100 ms apart, about 5 s. With a line, each try checks only that
        // run's fresh output, so an old answer cannot pass; with null, the whole captured output
        // counts, including text printed before await was called.
        String seen = "";
        for (int i = 0; i < 50 && !seen.contains(expected); i++) {
            Thread.sleep(100);
            seen = line == null ? out.toString() : run(line);
        }
        assertTrue(seen.contains(expected), out::toString);
    }
}
