/*
 * Holds a flag setter to call before the app hands over to another app. reset is static, so the
 * sessionResetter instance only provides a handle for calling it.
 */
package com.evvabex.activity.utils;

import app.core.AppInitializer;

/** 跳转到其他应用（如微信客服）前调用。 */
public class CacheCleaner {
    public static final SessionResetter sessionResetter = new SessionResetter();

    public static class SessionResetter {

        /** 从其他应用回来时，不再当作重新进入前台处理一次。 */
        public static void reset() {
            // Sets a shared flag on AppInitializer, which that class reads.
            AppInitializer.skipNextStart = true;
        }
    }
}
