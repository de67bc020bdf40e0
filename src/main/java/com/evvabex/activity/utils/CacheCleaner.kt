package com.evvabex.activity.utils

import app.core.AppInitializer

/**
 * Called right after the app hands the user to another app (the customer-service chat): the
 * return to the app then skips the foreground work once (AppInitializer.skipNextStart, read by
 * CApplication).
 */
object CacheCleaner {
    object SessionResetter {
        @JvmStatic
        fun reset() {
            AppInitializer.skipNextStart = true
        }
    }

    @JvmField
    val sessionResetter = SessionResetter
}
