/*
 * Identifies who ran a command; isConsole lets the plugin skip the permission check.
 */
package com.misanix.api;

public interface CommandSender {
    String getName();

    boolean isConsole();

    void sendMessage(String message);
}
