package com.wm.util;

/**
 * Stand-in for the Integration Server's journal: prints each message.
 */
public class JournalLogger {

    public static void log(int facility, int subFacility, int severity, String source, String message) {
        // Ignores facility and subFacility and prints to standard output; the server writes
        // journal messages to its log.
        System.out.println("[journal " + source + " " + severity + "] " + message);
    }
}
