/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** A world's resources and its entities' components. */
public final class Store<T> {
    private final BooleanSupplier inThread;
    private final Map<ResourceType<?>, Object> resources = new ConcurrentHashMap<>();
    private final Map<Ref<T>, Map<ComponentType<?>, Object>> components = new ConcurrentHashMap<>();

    public Store(BooleanSupplier inThread) {
        this.inThread = inThread;
    }

    /** True on the thread of the world that owns this store. */
    public boolean isInThread() {
        return inThread.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    public <R> R getResource(ResourceType<R> type) {
        return (R) resources.computeIfAbsent(type, key -> type.factory.get());
    }

    @SuppressWarnings("unchecked")
    public <C> C getComponent(Ref<T> ref, ComponentType<C> type) {
        return (C) components.getOrDefault(ref, Map.of()).get(type);
    }

    public <C> void putComponent(Ref<T> ref, ComponentType<C> type, C component) {
        components.computeIfAbsent(ref, key -> new ConcurrentHashMap<>()).put(type, component);
    }
}
