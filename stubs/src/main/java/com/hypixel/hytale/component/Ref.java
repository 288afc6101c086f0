/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.component;

/** An entity of one store. */
public final class Ref<T> {
    private final Store<T> store;

    public Ref(Store<T> store) {
        this.store = store;
    }

    public Store<T> getStore() {
        return store;
    }
}
