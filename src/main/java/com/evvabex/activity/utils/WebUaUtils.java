/*
 * Holds two stateless WebView helpers: a fixed query fragment that identifies the source app, and
 * an edit of the user-agent string.
 */
package com.evvabex.activity.utils;

import android.webkit.WebSettings;

import kotlin.text.StringsKt;

public final class WebUaUtils {
    public static final WebUaUtils INSTANCE = new WebUaUtils();

    private WebUaUtils() {}

    /**
     * 返回用 URL query 形式携带的来源标识。
     */
    public static String getAppSourceQuery() {
        // Returned as-is with no leading separator. The caller adds ? or &.
        return "x-app-source=interpreter";
    }

    /**
     * 去除 Android WebView 默认 UA 中的 "; wv)" 标识。
     */
    public static void stripWebViewMarker(WebSettings settings) {
        try {
            String currentUa = settings.getUserAgentString();
            if (currentUa == null) return;
            // Replaces every case-sensitive occurrence. The setter runs only when something
            // changed, and any exception is logged and ignored.
            String cleanUa = StringsKt.replace(currentUa, "; wv)", ")", false);
            if (!kotlin.jvm.internal.Intrinsics.areEqual(cleanUa, currentUa)) {
                settings.setUserAgentString(cleanUa);
                Logger.d("UserAgent", "stripped wv marker, ua=" + cleanUa);
            }
        } catch (Exception e) {
            Logger.d("WebUaUtils stripWebViewMarker error: " + e.getMessage());
        }
    }
}
