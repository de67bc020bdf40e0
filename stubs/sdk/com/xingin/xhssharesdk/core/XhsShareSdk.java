/*
 * Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk; not on Maven Central). Registration only stores the app key and settings. A note is shared by handing it to the
 * Xiaohongshu app through the vendor SDK, which is not available here: shareNote reports an error to
 * the share callback, posted on the main thread (so a callback set right after shareNote gets it).
 */
package com.xingin.xhssharesdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

public final class XhsShareSdk {
    private static final int ERROR_NOT_AVAILABLE = -1;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String appKey;
    private static XhsShareGlobalConfig config;
    private static XhsShareCallback shareCallback;

    private XhsShareSdk() {
    }

    public static void registerApp(Context context, String key, XhsShareGlobalConfig globalConfig,
                                   XhsShareRegisterCallback callback) {
        appKey = key;
        config = globalConfig;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static void setShareCallback(XhsShareCallback callback) {
        shareCallback = callback;
    }

    public static void shareNote(Context context, XhsNote note) {
        MAIN.post(() -> {
            XhsShareCallback callback = shareCallback;
            if (callback != null) {
                callback.onError(null, ERROR_NOT_AVAILABLE, "Xiaohongshu sharing is not available", null);
            }
        });
    }
}
