/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.protocol;

public enum GameMode {
    Adventure,
    Creative
}
