package com.evvabex.activity.utils;

import android.webkit.CookieManager;

/**
 * Called once the user has been handed to customer service (the device details are already on the
 * clipboard): the in-app web session ends, its session cookies are dropped.
 */
public final class CacheCleaner {
    public static final SessionResetter sessionResetter = new SessionResetter();

    private CacheCleaner() {
    }

    public static final class SessionResetter {
        public static void reset() {
            CookieManager.getInstance().removeSessionCookies(null);
        }

        public static void clean() {
            reset();
        }
    }
}
