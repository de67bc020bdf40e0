/*
 * Mutable holder for two nullable strings, url and dispatchedPageReady. Both start as null, have
 * plain getters and setters, and have no synchronization.
 */
package com.evvabex.activity.activity.reader.compose;

import androidx.annotation.Nullable;

final class LoadCache {

    @Nullable
    private String url;

    @Nullable
    private String dispatchedPageReady;

    public LoadCache() {}

    @Nullable
    public final String getUrl() {
        return url;
    }

    public final void setUrl(@Nullable String url) {
        this.url = url;
    }

    @Nullable
    public final String getDispatchedPageReady() {
        return dispatchedPageReady;
    }

    public final void setDispatchedPageReady(@Nullable String dispatchedPageReady) {
        this.dispatchedPageReady = dispatchedPageReady;
    }
}
