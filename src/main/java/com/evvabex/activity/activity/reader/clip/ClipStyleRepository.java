/*
 * Returns per-site clip styles (icon and optional background colour) read from the clipConfig
 * object of reader-setting.json. The file in the current reader package directory is used first,
 * and the bundled setting JSON is the fallback. The parsed map is cached in a volatile field using
 * double-checked locking on the singleton. invalidate() clears the cache, so the next styleOf call
 * re-reads and re-parses the file.
 */
package com.evvabex.activity.activity.reader.clip;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvabex.activity.activity.reader.pkg.ReaderPackageRepository;
import com.evvabex.activity.utils.Logger;

import kotlin.io.FilesKt;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import kotlin.text.StringsKt;

import kotlin.collections.MapsKt;

public final class ClipStyleRepository {

    public static final ClipStyleRepository INSTANCE = new ClipStyleRepository();

    public static final int $stable = 8;

    private static final String TAG = "ClipStyleRepository";

    private static final String PKG_SETTING_FILE = "reader-setting.json";

    /**
     * Null means not yet loaded; an empty map from a failed or missing config is cached too and is
     * not retried until invalidate().
     */
    @Nullable
    private static volatile Map<String, ClipSiteStyle> cache;

    private ClipStyleRepository() {}

    public static void invalidate() {
        cache = null;
    }

    /**
     * A null or blank site falls back to "ao3"; returns null when the map has no entry for the
     * site.
     */
    @Nullable
    public static ClipSiteStyle styleOf(@NonNull Context context, @Nullable String site) {
        if (site == null || StringsKt.isBlank(site)) {
            site = "ao3";
        }
        Map<String, ClipSiteStyle> map = INSTANCE.load(context);
        return map.get(site);
    }

    /**
     * The second read inside the lock stops two threads that both saw null from parsing twice. The
     * application context is passed so that no Activity is held.
     */
    private Map<String, ClipSiteStyle> load(Context context) {
        Map<String, ClipSiteStyle> cur = cache;
        if (cur != null) return cur;
        synchronized (this) {
            Map<String, ClipSiteStyle> hit = cache;
            if (hit != null) return hit;
            Map<String, ClipSiteStyle> parsed = parse(readSettingJson(context.getApplicationContext()));
            cache = parsed;
            return parsed;
        }
    }

    /**
     * Expects {"clipConfig": {"<site>": {"icon": ..., "backgroundColor": ...}}}. Site entries that
     * are not objects are skipped, a missing icon becomes "" through optString, and any parse
     * exception yields an empty map.
     */
    private Map<String, ClipSiteStyle> parse(@Nullable String json) {
        if (json == null || StringsKt.isBlank(json)) {
            return MapsKt.emptyMap();
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONObject clipConfig = root.optJSONObject("clipConfig");
            if (clipConfig == null) {
                return MapsKt.emptyMap();
            }
            HashMap<String, ClipSiteStyle> styles = new HashMap<>();
            Iterator<String> keys = clipConfig.keys();
            while (keys.hasNext()) {
                String site = keys.next();
                JSONObject siteConfig = clipConfig.optJSONObject(site);
                if (siteConfig == null) continue;
                String icon = siteConfig.optString("icon");
                Integer bg = parseColor(siteConfig.optString("backgroundColor"));
                styles.put(site, new ClipSiteStyle(site, icon, bg));
            }
            Logger.d(TAG, "clipConfig loaded sites=" + styles.keySet());
            return styles;
        } catch (Exception e) {
            Logger.e(TAG, "parse err=" + e.getMessage());
            return MapsKt.emptyMap();
        }
    }

    /**
     * For example, "#FF0000" becomes an opaque red colour int; a blank or unparseable value gives
     * null instead of throwing.
     */
    @Nullable
    private Integer parseColor(@Nullable String hex) {
        if (hex == null || StringsKt.isBlank(hex)) return null;
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            Logger.e(TAG, "parseColor err=" + e.getMessage() + " hex=" + hex);
            return null;
        }
    }

    /**
     * A read error on the package file is logged and falls through to the bundled JSON rather than
     * returning null.
     */
    @Nullable
    private String readSettingJson(Context context) {
        File pkg = ReaderPackageRepository.INSTANCE.currentPackageDir(context);
        if (pkg != null) {
            File f = new File(pkg, PKG_SETTING_FILE);
            if (f.exists()) {
                try {
                    return FilesKt.readText(f, kotlin.text.Charsets.UTF_8);
                } catch (Exception e) {
                    Logger.e(TAG, "read pkg setting err=" + e.getMessage());
                }
            }
        }
        return ReaderPackageRepository.INSTANCE.readBundledSettingJson(context);
    }
}
