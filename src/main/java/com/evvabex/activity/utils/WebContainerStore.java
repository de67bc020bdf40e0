/*
 * A lazily created singleton that persists a list of web container tabs as one Gson JSON string in
 * a private preferences file. loadTabs returns an empty list when nothing has been saved, saveTabs
 * overwrites the whole list, and clear wipes the file.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvabex.activity.model.WebContainerTabInfo;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class WebContainerStore {

    public static final Companion Companion = new Companion();

    public static final int CACHE_LIMIT = 8;

    private int count;
    /**
     * Serves both as the preferences file name and as the key of the JSON entry inside that file.
     */
    private final String PREFS_NAME = "WebContainerPreview";
    private static WebContainerStore instance;

    private WebContainerStore() {
    }

    public static WebContainerStore getInstance() {
        return Companion.getInstance();
    }


    public void clear(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        editor.apply();
        count = 0;
    }

    public ArrayList loadTabs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(PREFS_NAME, null);

        if (json != null) {
            Gson gson = new Gson();
            // The TypeToken subclass keeps the element type, so Gson builds WebContainerTabInfo
            // objects instead of generic maps.
            Type type = new WebContainerTabListType().getType();
            ArrayList<WebContainerTabInfo> list = gson.fromJson(json, type);
            Intrinsics.checkNotNullExpressionValue(list, "fromJson(...)");

            return list;

        }


        return new ArrayList<>();
    }

    public void saveTabs(Context context, ArrayList tabList) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(tabList);
        editor.putString(PREFS_NAME, json);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadTabs right after this sees the new list.
        editor.apply();
    }

    public static final class Companion {

        private Companion() {
        }

        private WebContainerStore getOrCreateInstance() {
            if (instance == null) {
                instance = new WebContainerStore();
            }

            return instance;
        }

        /**
         * Synchronized so that concurrent first calls create a single instance.
         * getOrCreateInstance is called only from here.
         */
        public synchronized WebContainerStore getInstance() {
            WebContainerStore store = getOrCreateInstance();
            Intrinsics.checkNotNull(store);
            return store;
        }
    }
}
