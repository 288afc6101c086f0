/*
 * Game modes that eligibility is judged by; survival-like modes count toward sleeping.
 */
package com.misanix.api;

public enum GameMode {
    SURVIVAL,
    ADVENTURE,
    CREATIVE,
    SPECTATOR,
    UNKNOWN;

    public boolean isSurvivalLike() {
        // UNKNOWN counts as survival-like, so an unrecognised mode still makes a player eligible;
        // CREATIVE and SPECTATOR do not.
        return this == SURVIVAL || this == ADVENTURE || this == UNKNOWN;
    }
}
