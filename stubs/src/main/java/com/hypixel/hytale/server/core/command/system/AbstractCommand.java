/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.command.system;

import java.util.concurrent.CompletableFuture;

/** The stand-in hands every argument on and leaves permission checks to the command itself. */
public abstract class AbstractCommand {
    final String name;

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public void setAllowsExtraArguments(boolean allowsExtraArguments) {
    }

    public void requirePermission(String permission) {
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);
}
