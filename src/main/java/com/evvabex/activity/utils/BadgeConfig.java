/*
 * Keeps badge rules and share text in static fields, which an asynchronous download of a JSON
 * config refreshes. buildBadges and badgeDrawableFor read the two rule arrays. Until a fetch
 * succeeds, both arrays are empty, so buildBadges returns an empty array and badgeDrawableFor
 * returns the lv1 drawable.
 */
package com.evvabex.activity.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient;
import app.network.JsonUtils;

/**
 * 阅读徽章配置。
 */
public abstract class BadgeConfig {

    /**
     * Each rule is a JSONObject with an int "value". Both loops below expect the rules in
     * ascending order of "value".
     */
    public static JSONArray readDaysRules = new JSONArray();
    public static JSONArray readPagesRules = new JSONArray();
    public static String badgeBgImage;
    public static String shareTitle = "晴空翻译勋章";
    public static String shareContent = "我的 #晴空翻译 超强AI翻译工具，一键网页翻译开启全球探险之旅";

    public static void fetchBadgeConfig() {
        String configUrl = "https://cdn.app.example/config/translate/web_badge_android.json";
        Call call = ApiClient.getInstance().newGetCall(configUrl);
        // The request runs asynchronously. A network failure or a parse error leaves every field
        // as it was, with nothing logged.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        JSONObject config = new JSONObject(body);
                        // The rule arrays are replaced only when the key is present. The three
                        // strings below are assigned whatever JsonUtils returns.
                        JSONArray readDays = JsonUtils.optArray(config, "read_days");
                        if (readDays != null) {
                            BadgeConfig.readDaysRules = readDays;
                        }
                        JSONArray readPages = JsonUtils.optArray(config, "read_pages");
                        if (readPages != null) {
                            BadgeConfig.readPagesRules = readPages;
                        }
                        BadgeConfig.badgeBgImage = JsonUtils.optString(config, "bg_img_all_badge");
                        BadgeConfig.shareTitle = JsonUtils.optString(config, "share_title");
                        BadgeConfig.shareContent = JsonUtils.optString(config, "share_content");
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns the earned rules of both kinds, in rule order. Example: day values 1, 3, 7 with
     * readDays 4 give the first two rules. If any rule lacks an int "value", the method returns
     * null.
     */
    public static JSONArray buildBadges(int readDays, int readPages) {
        try {
            JSONArray badges = new JSONArray();
            for (int index = 0; index < BadgeConfig.readDaysRules.length(); index++) {
                // The break assumes ascending order. A later, smaller value after a larger one is
                // never reached.
                if (readDays < BadgeConfig.readDaysRules.getJSONObject(index).getInt("value")) {
                    break;
                }
                // The badge is the stored rule object itself, so "type_name" is written into
                // readDaysRules too.
                JSONObject badge = BadgeConfig.readDaysRules.getJSONObject(index);
                badge.put("type_name", "连续阅读");
                badges.put(badge);
            }
            for (int index = 0; index < BadgeConfig.readPagesRules.length(); index++) {
                if (readPages < BadgeConfig.readPagesRules.getJSONObject(index).getInt("value")) {
                    break;
                }
                JSONObject badge = BadgeConfig.readPagesRules.getJSONObject(index);
                badge.put("type_name", "网页浏览");
                badges.put(badge);
            }
            return badges;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds the first rule whose value is at least readDays and picks a drawable by that rule's
     * index: indexes 0 and 1 give lv1, index 2 gives lv2, and later indexes give lv3. Example:
     * values 1, 3, 7, 15 with readDays 5 stop at index 2 and give lv2. With readDays 20 no rule
     * matches, so the last-index check returns lv3.
     */
    public static int badgeDrawableFor(int readDays) {
        try {
            int index = 0;
            while (true) {
                if (index < BadgeConfig.readDaysRules.length()) {
                    if (readDays <= BadgeConfig.readDaysRules.getJSONObject(index).getInt("value")) {
                        if (index <= 1) {
                            return com.evvabex.activity.R.drawable.continuous_reading_bg_lv1;
                        }
                        if (index != 2) {
                            return com.evvabex.activity.R.drawable.continuous_reading_bg_lv3;
                        }
                        return com.evvabex.activity.R.drawable.continuous_reading_bg_lv2;
                    }
                    if (index == BadgeConfig.readDaysRules.length() - 1) {
                        return com.evvabex.activity.R.drawable.continuous_reading_bg_lv3;
                    }
                    index++;
                } else {
                    // Reached only when readDaysRules is empty, because the last-index check
                    // returns before the index can pass the end.
                    return com.evvabex.activity.R.drawable.continuous_reading_bg_lv1;
                }
            }
        } catch (Exception e) {
            return com.evvabex.activity.R.drawable.continuous_reading_bg_lv1;
        }
    }
}
