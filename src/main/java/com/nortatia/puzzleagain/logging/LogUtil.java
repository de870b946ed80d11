package com.nortatia.puzzleagain.logging;

import org.a.a.l;

/**
 * Static helpers that log through the bundled logging library.
 */
public class LogUtil {

    /**
     * Logs under the fixed tag "PuzzleAgain", the same tag ShellUtil passes explicitly.
     */
    public static void log(String message) {
        log("PuzzleAgain", message);
    }

    public static void log(String tag, String message) {
        l.b(tag).a(message);
    }

    public static void log(String tag, String message, Throwable t) {
        l.b(tag).a(message, t);
    }

    public static void logException(String tag, Throwable t) {
        l.b(tag).b(t);
    }
}
