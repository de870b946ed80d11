/*
 * Renders an array with its length, so {"a", null} gives "[2] {a, null}" and an empty array gives
 * "[0] {}".
 */
package com.nortatia.puzzleagain.util;

/**
 * Formats an array as "[length] {a, b, ...}".
 */
public class ArrayFormatter {
    public static <T> String arrayToString(T[] array) {
        StringBuilder sb = new StringBuilder();

        sb.append('[').append(array.length).append("] {");

        // The first element is written without a leading separator, and String.valueOf prints a
        // null one as "null", just as the loop does.
        if (array.length > 0)
            sb.append(String.valueOf(array[0]));

        for (int i = 1; i < array.length; i++) {
            sb.append(", ");

            if (array[i] != null)
                sb.append(array[i].toString());
            else
                sb.append("null");
        }

        sb.append('}');

        return sb.toString();
    }
}
