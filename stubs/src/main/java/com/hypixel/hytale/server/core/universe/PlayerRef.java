/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** An online player, who is also the sender of the commands the player types. */
public final class PlayerRef implements CommandSender {
    private final UUID uuid = UUID.randomUUID();
    private final String username;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile UUID worldUuid;
    private volatile Ref<EntityStore> reference;

    public PlayerRef(String username) {
        this.username = username;
    }

    /** Puts the player into the world as a new entity of its store. */
    public void moveTo(World world) {
        reference = new Ref<>(world.getEntityStore().getStore());
        worldUuid = world.getWorldConfig().getUuid();
    }

    public void grant(String permission) {
        permissions.add(permission);
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public UUID getWorldUuid() {
        return worldUuid;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public <C> C getComponent(ComponentType<C> type) {
        return reference.getStore().getComponent(reference, type);
    }

    @Override
    public String getDisplayName() {
        return username;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Message message) {
        message.print(username);
    }
}
