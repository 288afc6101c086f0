/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.logger;

import java.util.logging.Level;

public final class HytaleLogger {
    private final String name;

    public HytaleLogger(String name) {
        this.name = name;
    }

    public Entry at(Level level) {
        return new Entry(level, null);
    }

    public final class Entry {
        private final Level level;
        private final Throwable cause;

        private Entry(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Entry withCause(Throwable cause) {
            return new Entry(level, cause);
        }

        public void log(String message) {
            System.out.println("[" + level + "] [" + name + "] " + message + (cause == null ? "" : ": " + cause));
        }
    }
}
