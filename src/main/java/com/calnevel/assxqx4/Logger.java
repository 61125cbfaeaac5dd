package com.calnevel.assxqx4;

import android.util.Log;

/**
 * The library's log. One tag keeps every line of it together in logcat.
 */
final class Logger {
    private static final String TAG = "AdLib";

    static void log(String message) {
        // Debug level for routine lines. Failures go through error so they show at ERROR level.
        Log.d(TAG, message);
    }

    static void log(String message, Throwable error) {
        Log.d(TAG, message, error);
    }

    static void error(String message) {
        Log.e(TAG, message);
    }
}
