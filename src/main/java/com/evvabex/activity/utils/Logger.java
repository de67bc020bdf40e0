/*
 * Forwards log calls to android.util.Log at debug, error, info and verbose level, either under the
 * app tag or under a tag the caller passes. Every tag and message goes through String.valueOf
 * first, so a null arrives in the log as the text "null" and is never passed to Log.
 */
package com.evvabex.activity.utils;

import android.util.Log;

/** App log helper over android.util.Log; the one-argument forms use the app tag. */
public final class Logger {
    private static final String TAG = "evvabex";

    private Logger() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
