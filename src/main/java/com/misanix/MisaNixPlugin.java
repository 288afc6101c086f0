/*
 * Connects the server plugin lifecycle to the sleep logic. start builds a HytaleAdapter, loads the
 * config, creates the SleepManager, and then starts sleep polling with that manager and config;
 * shutdown stops the polling. Player and world events reach the manager through the public handle
 * methods, which forward without further logic. The /misanix command lets the console or holders
 * of the admin permission reload the config or read a status line. An asset-pack manifest.json is
 * written into the data directory if absent, once from the constructor and again once the
 * directory is resolved in start.
 */
package com.misanix;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.misanix.api.CommandExecutor;
import com.misanix.api.CommandSender;
import com.misanix.api.PlayerRef;
import com.misanix.api.SleepAdapter;
import com.misanix.api.WorldRef;
import com.misanix.config.ConfigLoader;
import com.misanix.config.SleepConfig;
import com.misanix.core.SleepManager;
import com.misanix.core.StatusSnapshot;
import com.misanix.hytale.HytaleAdapter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.logging.Level;

/**
 * Entry point for the mod. Wires Hytale events into the core manager.
 */
public final class MisaNixPlugin extends JavaPlugin {
    /**
     * Also names the fallback data directory, mods/scaled-sleep, relative to the working
     * directory.
     */
    public static final String MOD_ID = "scaled-sleep";

    /**
     * Checked only for non-console senders; the console always passes hasPermission.
     */
    private static final String PERMISSION_ADMIN = "scaled-sleep.admin";

    /**
     * These four fields are assigned in onEnable, so they stay null until start has run.
     */
    private SleepAdapter adapter;
    private ConfigLoader configLoader;
    private SleepConfig config;
    private SleepManager manager;

    private Path dataDirectory;

    public MisaNixPlugin(JavaPluginInit init) {
        super(init);
        // The server may not know a data directory yet, hence the null check. The adapter does not
        // exist at this point, so the manifest helper takes the server logger instead.
        Path earlyDataDir = getDataDirectory();
        if (earlyDataDir != null) {
            ensureAssetPackManifest(earlyDataDir, getLogger());
        }
    }

    @Override
    protected void setup() {
    }

    @Override
    protected void start() {
        // The order matters: onEnable must assign manager and config before polling starts, or
        // startSleepPolling would receive nulls.
        HytaleAdapter hytaleAdapter = new HytaleAdapter(this);
        onEnable(hytaleAdapter);
        hytaleAdapter.startSleepPolling(manager, config);
    }

    @Override
    protected void shutdown() {
        onDisable();
    }

    /**
     * A config that fails to load or a command that fails to register is logged and the plugin
     * keeps running, so start still reaches startSleepPolling.
     */
    private void onEnable(SleepAdapter adapter) {
        this.adapter = adapter;
        this.dataDirectory = resolveDataDirectory();
        // Runs again because the resolved directory can differ from the constructor's, for example
        // the mods/scaled-sleep fallback. An existing manifest is left as is.
        ensureAssetPackManifest(dataDirectory, getLogger());

        this.configLoader = new ConfigLoader(dataDirectory);
        try {
            this.config = configLoader.load();
        } catch (IOException e) {
            adapter.logError("MisaNix: failed to load config", e);
            // The in-memory defaults are used and nothing is written to disk, so a broken file
            // stays broken until it is fixed and reloaded.
            this.config = new SleepConfig();
        }

        this.manager = new SleepManager(adapter, config);

        try {
            adapter.registerCommand("misanix", handleCommand());
        } catch (Exception e) {
            adapter.logWarn("MisaNix: command registration not available yet.");
        }

        adapter.logInfo("MisaNix: enabled, config at " + configLoader.getConfigPath());
        adapter.logInfo("MisaNix: perWorld=" + config.sleep.perWorld);
        adapter.logInfo("MisaNix: TODO hook player sleep start/stop, join/leave, world change events.");
    }

    private void onDisable() {
        if (adapter != null) {
            adapter.logInfo("MisaNix: disabled");
        }
        // Only a HytaleAdapter has a poller to stop; other adapters are only logged.
        if (adapter instanceof HytaleAdapter hytaleAdapter) {
            hytaleAdapter.stopSleepPolling();
        }
    }

    /**
     * Hook this to Hytale player sleep start event.
     */
    public void handlePlayerSleepStart(PlayerRef player) {
        // Like every handle method, this assumes start has already assigned manager.
        manager.onPlayerSleepStart(player);
    }

    /**
     * Hook this to Hytale player sleep stop or wake event.
     */
    public void handlePlayerSleepStop(PlayerRef player) {
        manager.onPlayerSleepStop(player);
    }

    public void handlePlayerJoin(PlayerRef player) {
        manager.onPlayerJoin(player);
    }

    public void handlePlayerLeave(PlayerRef player) {
        manager.onPlayerLeave(player);
    }

    public void handlePlayerWorldChange(PlayerRef player, String fromWorldId, String toWorldId) {
        manager.onPlayerWorldChange(player, fromWorldId, toWorldId);
    }

    /**
     * Evaluates every world in per-world mode, or the single global key otherwise, and also sends
     * any progress messages.
     */
    public void handleWorldTick() {
        manager.forceEvaluateAll();
    }

    private CommandExecutor handleCommand() {
        return (sender, args) -> {
            // The permission check comes before argument parsing, so unauthorised senders never
            // see the usage text.
            if (!hasPermission(sender)) {
                sender.sendMessage("You do not have permission to use this command.");
                return;
            }

            if (args.length == 0) {
                sender.sendMessage("Usage: /misanix <reload|status>");
                return;
            }

            // Subcommands match case-insensitively, and any arguments after the first are ignored.
            String sub = args[0].toLowerCase();
            switch (sub) {
                case "reload":
                    reloadConfig(sender);
                    break;
                case "status":
                    sendStatus(sender);
                    break;
                default:
                    sender.sendMessage("Usage: /misanix <reload|status>");
                    break;
            }
        };
    }

    /**
     * The console needs no permission; a player needs scaled-sleep.admin as reported by the
     * adapter.
     */
    private boolean hasPermission(CommandSender sender) {
        if (sender.isConsole()) {
            return true;
        }
        return adapter.hasPermission(sender, PERMISSION_ADMIN);
    }

    private void reloadConfig(CommandSender sender) {
        try {
            // If load throws, the old config stays in force in both this class and the manager,
            // and the sender is told to check the logs.
            this.config = configLoader.load();
            manager.reload(config);
            // The poller reads perWorld from the config it was handed, so it is restarted with the
            // new one.
            if (adapter instanceof HytaleAdapter hytaleAdapter) {
                hytaleAdapter.startSleepPolling(manager, config);
            }
            sender.sendMessage("MisaNix config reloaded.");
        } catch (IOException e) {
            adapter.logError("MisaNix: failed to reload config", e);
            sender.sendMessage("Failed to reload config. Check server logs.");
        }
    }

    /**
     * In global mode the world id is null and getStatus counts every online player under the
     * global key.
     */
    private void sendStatus(CommandSender sender) {
        String worldId = resolveStatusWorldId(sender);
        StatusSnapshot status = manager.getStatus(worldId);
        sender.sendMessage("Eligible: " + status.eligible +
                ", Sleeping: " + status.sleeping +
                ", Required: " + status.required +
                ", Percent: " + status.percentSleeping +
                ", PerWorld: " + status.perWorld);
    }

    /**
     * Uses the adapter's directory, or mods/scaled-sleep when the adapter throws or returns null.
     * A failure to create the directory is only logged and the path is still returned, so a later
     * config load can fail and fall back to defaults.
     */
    private Path resolveDataDirectory() {
        Path dir = null;
        try {
            dir = adapter.getDataDirectory();
        } catch (Exception e) {
            adapter.logWarn("MisaNix: adapter data directory failed, falling back to ./mods/" + MOD_ID);
        }
        if (dir == null) {
            dir = Paths.get("mods", MOD_ID);
        }
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            adapter.logWarn("MisaNix: failed to create data directory at " + dir);
        }
        return dir;
    }

    /**
     * Writes a minimal Group/Name manifest. A directory that cannot be created ends the attempt,
     * and write failures are only logged.
     */
    private void ensureAssetPackManifest(Path dir, HytaleLogger logger) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            logger.at(Level.WARNING)
                    .log("MisaNix: failed to create data directory at " + dir);
            return;
        }

        Path manifest = dir.resolve("manifest.json");
        // An existing manifest is never overwritten.
        if (Files.exists(manifest)) {
            return;
        }

        String json = "{\n" +
                "  \"Group\": \"MisaNix\",\n" +
                "  \"Name\": \"MisaNix\"\n" +
                "}\n";
        try {
            Files.writeString(manifest, json);
        } catch (IOException e) {
            logger.at(Level.WARNING)
                    .log("MisaNix: failed to write asset manifest at " + manifest);
        }
    }

    /**
     * In per-world mode this returns the sender's own world, or the first world in the adapter's
     * iteration order when the sender is not a player (such as the console). It returns null in
     * global mode or when no world exists.
     */
    private String resolveStatusWorldId(CommandSender sender) {
        String worldId = null;
        if (config.sleep.perWorld) {
            PlayerRef player = adapter.getPlayerFromSender(sender);
            if (player != null) {
                worldId = player.getWorldId();
            } else {
                Collection<WorldRef> worlds = adapter.getWorlds();
                if (!worlds.isEmpty()) {
                    worldId = worlds.iterator().next().getId();
                }
            }
        }
        return worldId;
    }
}
