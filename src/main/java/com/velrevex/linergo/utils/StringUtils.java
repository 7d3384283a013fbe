/*
 * Null-tolerant string checks: isEmpty is true for null or zero length, isBlank also for
 * whitespace only, and upperCase passes null through.
 */
package com.velrevex.linergo.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().length() == 0;
    }

    public static String upperCase(String s) {
        return s == null ? null : s.toUpperCase();
    }
}
