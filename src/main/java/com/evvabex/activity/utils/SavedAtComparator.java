/*
 * Orders position-map keys by ascending saved time read from the shared map. A key with no entry
 * or no "s" counts as 0, so it sorts first. trimOldest uses this order to pick which entries to
 * drop.
 */
package com.evvabex.activity.utils;

import java.util.Comparator;

import org.json.JSONObject;

import kotlin.comparisons.ComparisonsKt;

/**
 * 按保存时间 (s) 升序比较阅读位置的 key。
 */
public final class SavedAtComparator implements Comparator {
    /**
     * The same map that is being sorted, read live on each comparison.
     */
    final JSONObject positions;

    public SavedAtComparator(JSONObject positions) {
        this.positions = positions;
    }

    @Override
    public final int compare(Object first, Object second) {
        String firstKey = (String) first;
        JSONObject firstItem = this.positions.optJSONObject(firstKey);
        Long firstSavedAt = firstItem != null ? firstItem.optLong("s", 0L) : 0L;
        String secondKey = (String) second;
        JSONObject secondItem = this.positions.optJSONObject(secondKey);
        return ComparisonsKt.compareValues(firstSavedAt, secondItem != null ? secondItem.optLong("s", 0L) : 0L);
    }
}
