/*
 * Tells whether a string is null or empty; blanks are not empty.
 */
package com.valbefen.daoyou.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
