/* Stand-in of the Hytale server, written for this project: it loads the plug-in and reads console lines. */
package com.hypixel.hytale.server.core.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSleep;
import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSomnolence;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Optional;

/**
 * Makes a universe with the world "default", loads the plug-in that manifest.json names, with its
 * data directory under the mods directory, and runs console lines until "stop".
 */
public final class StandInServer {
    private final Universe universe = new Universe();
    private final ConsoleSender console = new ConsoleSender();
    private final JavaPlugin plugin;

    public StandInServer(Path modsDirectory) throws Exception {
        universe.addWorld(new World("default", GameMode.Adventure));
        JsonNode manifest;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            manifest = new ObjectMapper().readTree(in);
        }
        JavaPluginInit init = new JavaPluginInit(modsDirectory.resolve(manifest.get("Name").asText()));
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").asText())
                .getConstructor(JavaPluginInit.class).newInstance(init);
        plugin.setup();
        plugin.start();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("mods"));
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line = reader.readLine(); line != null && !line.trim().equals("stop"); line = reader.readLine()) {
            server.handle(line.trim());
        }
        server.stop();
        System.exit(0);
    }

    public void stop() {
        plugin.shutdown();
    }

    /**
     * Lines: /command [args], as player /command [args], world name [Adventure|Creative],
     * join player world, leave player, grant player permission, sleep player, wake player,
     * time world [HH:MM].
     */
    public void handle(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "as" -> command(player(words[1]), line.substring(line.indexOf('/')));
                case "world" -> universe.addWorld(new World(words[1],
                        words.length > 2 ? GameMode.valueOf(words[2]) : GameMode.Adventure));
                case "join" -> join(words[1], world(words[2]));
                case "leave" -> universe.removePlayer(player(words[1]));
                case "grant" -> player(words[1]).grant(words[2]);
                case "sleep" -> somnolence(player(words[1]), PlayerSleep.Sleeping.INSTANCE);
                case "wake" -> somnolence(player(words[1]), PlayerSleep.FullyAwake.INSTANCE);
                case "time" -> time(world(words[1]), words.length > 2 ? LocalTime.parse(words[2]) : null);
                default -> command(console, line);
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
        }
    }

    private void command(CommandSender sender, String line) {
        if (!line.startsWith("/") || !plugin.getCommandRegistry().dispatch(sender, line)) {
            System.out.println("Unknown line or command: " + line);
        }
    }

    private void join(String name, World world) {
        PlayerRef player = find(name).orElseGet(() -> new PlayerRef(name));
        player.moveTo(world);
        universe.addPlayer(player);
    }

    private void somnolence(PlayerRef player, PlayerSleep state) {
        player.getReference().getStore().putComponent(player.getReference(),
                PlayerSomnolence.getComponentType(), new PlayerSomnolence(state));
    }

    private void time(World world, LocalTime time) {
        WorldTimeResource resource = world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType());
        if (time != null) {
            resource.setDayTime(time.toSecondOfDay() / 86400.0, world, world.getEntityStore().getStore());
        }
        System.out.println(world.getName() + " " + resource.getGameDateTime().toLocalTime());
    }

    private Optional<PlayerRef> find(String name) {
        return universe.getPlayers().stream().filter(player -> player.getUsername().equals(name)).findFirst();
    }

    private PlayerRef player(String name) {
        return find(name).orElseThrow(() -> new IllegalArgumentException("no player " + name));
    }

    private World world(String name) {
        World world = universe.getWorlds().get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }
}
