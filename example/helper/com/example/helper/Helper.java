/*
 * Doubles an int, wrapping on overflow: 2^30 gives Integer.MIN_VALUE.
 */
package com.example.helper;

public class Helper {
    public static int twice(int value) {
        return value * 2;
    }
}
