package com.valbefen.daoyou.utils;

public class ExampleUtil {

    /** True for null, "" or only blanks. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
