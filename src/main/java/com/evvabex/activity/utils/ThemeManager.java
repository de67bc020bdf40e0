/*
 * Stores the light, dark or system choice as the enum name under theme_mode and turns it into an
 * AppCompat night mode. The single instance needs a context before any read or write. getInstance
 * sets the application context only on the first call, while attach replaces it. setThemeMode
 * saves first and then applies, so applyTheme reads the new value back.
 */
package com.evvabex.activity.utils;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The day/night choice of the app (light, dark or follow the system), kept in the preferences and
 * applied through AppCompatDelegate's default night mode.
 */
public final class ThemeManager {
    public enum ThemeMode { LIGHT, DARK, SYSTEM }

    private static final String KEY_THEME_MODE = "theme_mode";

    public static final ThemeManager instance = new ThemeManager();
    /**
     * Companion only forwards to the static getInstance, so every access path gives the same
     * instance.
     */
    public static final Companion Companion = new Companion();

    private Context context;

    private ThemeManager() {
    }

    public static ThemeManager getInstance(Context context) {
        if (instance.context == null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public static ThemeManager from(Context context) {
        return getInstance(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public ThemeManager getInstance(Context context) {
            return ThemeManager.getInstance(context);
        }

        public ThemeManager get(Context context) {
            return ThemeManager.getInstance(context);
        }
    }

    public ThemeManager attach(Application application) {
        context = application;
        return this;
    }

    /** Applies the stored choice at app start. */
    public void start() {
        applyTheme();
    }

    public ThemeMode getThemeMode() {
        String name = PreferenceHelper.get(context, KEY_THEME_MODE, ThemeMode.SYSTEM.name());
        try {
            return ThemeMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return ThemeMode.SYSTEM;
        }
    }

    public void setThemeMode(ThemeMode mode) {
        PreferenceHelper.put(context, KEY_THEME_MODE, mode.name());
        applyTheme();
    }

    public void applyTheme() {
        int nightMode;
        switch (getThemeMode()) {
            case LIGHT:
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case DARK:
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            default:
                nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
        }
        // Setting the default night mode makes AppCompat recreate started activities, so the call
        // is skipped when that mode is already in force.
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }
}
