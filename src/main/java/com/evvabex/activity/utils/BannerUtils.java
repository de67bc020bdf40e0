/*
 * Two stateless helpers for operation banners. isTrueString reads a loosely typed server flag, and
 * openBannerTarget opens a target address in CommonWebActivity with its title and share option
 * passed as extras.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evvabex.activity.activity.CommonWebActivity;

/** Helpers of the operation banners: the share flag and opening a banner's page. */
public final class BannerUtils {
    private BannerUtils() {
    }

    /** "1" or "true" (any case) count as true. */
    public static boolean isTrueString(String value) {
        // The literal is the receiver, so null gives false; e.g. "TRUE" and "1" give true, while
        // "yes" and "0" give false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** Opens the banner's page in the in-app web page, with its title and share button. */
    public static void openBannerTarget(Context context, String target, String title, boolean canShare) {
        // A null or empty target opens nothing, so banners without a link are inert.
        if (TextUtils.isEmpty(target)) {
            return;
        }
        // The context is used as given, with no new-task flag added.
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("webview_url", target);
        intent.putExtra("webview_title", title);
        intent.putExtra("canShare", canShare);
        context.startActivity(intent);
    }
}
