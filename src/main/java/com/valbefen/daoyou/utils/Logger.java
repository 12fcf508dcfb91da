/*
 * Forwards debug messages to the Android log under the given tag.
 */
package com.valbefen.daoyou.utils;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
