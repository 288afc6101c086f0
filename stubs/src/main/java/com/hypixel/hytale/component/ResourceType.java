/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.component;

import java.util.function.Supplier;

public final class ResourceType<R> {
    final Supplier<R> factory;

    public ResourceType(Supplier<R> factory) {
        this.factory = factory;
    }
}
