/*
 * Reads and writes single values in the app's default SharedPreferences. get and put choose the
 * typed getter or setter from the runtime class of the value, and store every other type as its
 * toString text. A key must be read with the same kind of default it was written with, since
 * SharedPreferences throws ClassCastException on a mismatched getter.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Key/value settings in the app's default SharedPreferences. The type of the default value picks
 * how a key is read and written (String, Integer, Boolean, Long, Float).
 */
public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T defaultValue) {
        SharedPreferences sp = prefs(context);
        Object value;
        if (defaultValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = sp.getFloat(key, (Float) defaultValue);
        } else {
            // A null default reads the key as a String and gives null when the key is absent.
            value = sp.getString(key, defaultValue == null ? null : defaultValue.toString());
        }
        // The cast is unchecked: the default decides the type, so get(ctx, k, 0L) returns a Long
        // and get(ctx, k, "x") returns a String.
        return (T) value;
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value goes to putString as null, which SharedPreferences treats as removing
            // the key. Other types, a Double for example, are stored as text.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background,
        // reporting no failure.
        editor.apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static void putInt(Context context, String key, int value) {
        put(context, key, value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void putValue(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    /** Writes the default value back under the key. */
    public static void reset(Context context, String key, Object defaultValue) {
        put(context, key, defaultValue);
    }
}
