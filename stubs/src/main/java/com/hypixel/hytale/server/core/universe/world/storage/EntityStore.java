/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;

import java.util.function.BooleanSupplier;

public final class EntityStore {
    private final Store<EntityStore> store;

    public EntityStore(BooleanSupplier inThread) {
        this.store = new Store<>(inThread);
    }

    public Store<EntityStore> getStore() {
        return store;
    }
}
