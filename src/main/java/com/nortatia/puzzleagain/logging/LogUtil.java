/*
 * Thin static wrappers that send messages to the log4j logger named by the tag, at DEBUG level
 * except for logException.
 */
package com.nortatia.puzzleagain.logging;

import org.apache.log4j.Logger;

/**
 * Static helpers that log through the bundled logging library.
 */
public class LogUtil {

    public static void log(String message) {
        log("PuzzleAgain", message);
    }

    public static void log(String tag, String message) {
        Logger.getLogger(tag).debug(message);
    }

    public static void log(String tag, String message, Throwable t) {
        Logger.getLogger(tag).debug(message, t);
    }

    public static void logException(String tag, Throwable t) {
        // The throwable is passed as the message object, so it is logged at ERROR through its
        // string form.
        Logger.getLogger(tag).error(t);
    }
}
