/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

import java.util.UUID;

public final class ConsoleSender implements CommandSender {
    @Override
    public String getDisplayName() {
        return "Console";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Message message) {
        message.print(getDisplayName());
    }

    @Override
    public UUID getUuid() {
        return new UUID(0L, 0L);
    }
}
