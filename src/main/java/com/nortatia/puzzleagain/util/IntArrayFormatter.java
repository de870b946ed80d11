/*
 * Copies each int of the array, in order, into a new Integer array of the same length. An empty
 * array gives an empty array.
 */
package com.nortatia.puzzleagain.util;

/**
 * Boxes an int array so that ArrayFormatter can format it.
 */
public class IntArrayFormatter {
    public static Integer[] toIntegerArray(int[] array) {
        Integer[] result = new Integer[array.length];

        for (int i = 0; i < array.length; i++)
            result[i] = array[i];

        return result;
    }
}
