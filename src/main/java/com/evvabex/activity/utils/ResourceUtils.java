package com.evvabex.activity.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public abstract class ResourceUtils {

    /**
     * 获取资源颜色值，资源 id 为 0 时直接返回 0。
     *
     * @param context 上下文
     * @param id      资源id
     * @return 颜色值
     */
    public static int resolveColor(Context context, int id) {
        // Resource id 0 is never a valid resource, so it maps to color 0 (fully transparent)
        // without a lookup.
        if (id == 0) {
            return 0;
        }
        return ContextCompat.getColor(context, id);
    }

    public static int getColor(Context context, int id) {
        return resolveColor(context, id);
    }
}
