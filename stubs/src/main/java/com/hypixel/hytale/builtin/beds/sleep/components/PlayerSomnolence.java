/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.builtin.beds.sleep.components;

import com.hypixel.hytale.component.ComponentType;

public final class PlayerSomnolence {
    private static final ComponentType<PlayerSomnolence> TYPE = new ComponentType<>();
    private final PlayerSleep sleepState;

    public PlayerSomnolence(PlayerSleep sleepState) {
        this.sleepState = sleepState;
    }

    public static ComponentType<PlayerSomnolence> getComponentType() {
        return TYPE;
    }

    public PlayerSleep getSleepState() {
        return sleepState;
    }
}
