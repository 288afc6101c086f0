/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.builtin.beds.sleep.components;

public interface PlayerSleep {
    final class FullyAwake implements PlayerSleep {
        public static final FullyAwake INSTANCE = new FullyAwake();
    }

    final class Sleeping implements PlayerSleep {
        public static final Sleeping INSTANCE = new Sleeping();
    }
}
