/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public interface CommandSender {
    String getDisplayName();

    boolean hasPermission(String permission);

    void sendMessage(Message message);

    UUID getUuid();
}
