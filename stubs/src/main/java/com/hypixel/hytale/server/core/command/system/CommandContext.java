/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.command.system;

public final class CommandContext {
    private final String inputString;
    private final CommandSender sender;

    CommandContext(String inputString, CommandSender sender) {
        this.inputString = inputString;
        this.sender = sender;
    }

    /** The line as typed, command name first. */
    public String getInputString() {
        return inputString;
    }

    public CommandSender sender() {
        return sender;
    }
}
