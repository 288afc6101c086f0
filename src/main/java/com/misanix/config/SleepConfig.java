/*
 * Jackson binds the JSON object onto these public fields by name, and every nested section starts
 * with defaults so a partial file still loads.
 */
package com.misanix.config;

/**
 * Serialized config for sleep logic and messaging.
 */
public class SleepConfig {
    public SleepSettings sleep = new SleepSettings();

    public static class SleepSettings {
        /**
         * A fraction of eligible players: 0.25 means a quarter, rounded up.
         */
        public double requiredPercent = 0.25;
        public int minimumRequired = 1;
        /**
         * A value of zero or below means no upper cap.
         */
        public int maximumRequired = -1;
        public boolean perWorld = true;
        public boolean skipNight = true;
        /**
         * 1 to 24 is read as an hour of day, above 24 as raw world ticks, and zero or below turns
         * the time check off.
         */
        public int minimumTime = 21;
        public long setTimeTo = 1000;
        public int debounceSeconds = 10;
        /**
         * Negative values are treated as zero, which means an immediate skip.
         */
        public int skipDelaySeconds = 2;
        public MessageSettings message = new MessageSettings();
        public MessageSettings progressMessage = new MessageSettings();
        public boolean debug = false;
    }

    public static class MessageSettings {
        public boolean enabled = true;
        /**
         * {sleeping}, {required}, {eligible} and {percent} are replaced in
         * SleepManager.formatMessage.
         */
        public String template = "{sleeping}/{required} sleeping ({percent}%). Night skipped!";
    }
}
