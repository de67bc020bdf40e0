/*
 * Process-wide single holder for two one-shot requests: a URL to load and a flag to open
 * translation settings. Producers call the request methods. A consumer reads with consume, which
 * returns the value and resets it, while the get methods only peek without clearing.
 */
package com.evvabex.activity.activity.reader;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

/**
 * 进程内暂存的待执行动作（待加载 URL、是否打开翻译设置），取出后即清空；不持久化。
 */
public final class WebReaderPendingAction {
    public static final WebReaderPendingAction INSTANCE = new WebReaderPendingAction();
    private static volatile String pendingLoadUrl = null;
    private static volatile boolean pendingShowTranslateSetting = false;

    private WebReaderPendingAction() {
    }

    /**
     * Returns null when nothing is pending, and a second consume right after a successful one also
     * returns null.
     */
    public final String consumeLoadUrl() {
        String localPendingLoadUrl = pendingLoadUrl;
        if (localPendingLoadUrl != null) {
            pendingLoadUrl = null;
        }
        return localPendingLoadUrl;
    }

    public final boolean consumeShowTranslateSetting() {
        boolean localPendingShowTranslateSetting = pendingShowTranslateSetting;
        if (localPendingShowTranslateSetting) {
            pendingShowTranslateSetting = false;
        }
        return localPendingShowTranslateSetting;
    }

    public final String getPendingLoadUrl() {
        return pendingLoadUrl;
    }

    public final boolean getPendingShowTranslateSetting() {
        return pendingShowTranslateSetting;
    }

    public final void requestLoadUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Blank URLs are dropped, so an earlier pending URL survives them; a non-blank URL
        // replaces any unconsumed one.
        if (StringsKt.isBlank(url)) {
            return;
        }
        pendingLoadUrl = url;
    }

    public final void requestShowTranslateSetting() {
        pendingShowTranslateSetting = true;
    }
}
