/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.command.system;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandRegistry {
    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractCommand command) {
        commands.put(command.name, command);
    }

    /** Runs "/name args" as the sender; false when no command has that name. */
    public boolean dispatch(CommandSender sender, String input) {
        AbstractCommand command = commands.get(input.substring(1).split("\\s+")[0]);
        if (command == null) {
            return false;
        }
        command.execute(new CommandContext(input, sender)).join();
        return true;
    }
}
