/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core;

public final class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    /** Prints the message at the console, with whom it went to. */
    public void print(String to) {
        System.out.println("-> " + to + ": " + text);
    }
}
