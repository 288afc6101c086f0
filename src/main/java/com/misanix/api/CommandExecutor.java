/*
 * Callback invoked when a registered command runs; the plugin reads args[0] as its subcommand.
 */
package com.misanix.api;

public interface CommandExecutor {
    void execute(CommandSender sender, String[] args);
}
