/*
 * Describes one tab: its url, title, preview string, an offline flag, a timestamp and a tag. The
 * instance is Serializable. Identity rests on the tag alone, because equals and hashCode read no
 * other field. Companion.create is the factory that fills in both the url and the tag.
 */
package com.evvabex.activity.model;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class WebContainerTabInfo implements Serializable {
    /**
     * Single shared factory; it is built through the constructor that takes a
     * DefaultConstructorMarker, passing null.
     */
    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;
    private String capturePreview;
    private boolean showOffline;
    private String tag;
    private long timeStamp;
    private String title;
    private String url;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Rejects a null url, then sets the url and uses the decimal digits of
         * System.currentTimeMillis() as the tag. Title, preview, timeStamp (0) and showOffline
         * (false) keep their defaults. Two tabs created in the same millisecond get the same tag
         * and so compare equal.
         */
        public final WebContainerTabInfo create(String url) {
            Intrinsics.checkNotNullParameter(url, "url");
            WebContainerTabInfo webContainerTabInfo = new WebContainerTabInfo();
            webContainerTabInfo.setUrl(url);
            webContainerTabInfo.setTag(String.valueOf(System.currentTimeMillis()));
            return webContainerTabInfo;
        }
    }

    /**
     * Returns true only when the other object is a WebContainerTabInfo whose tag matches this one
     * exactly (ignoreCase is false). Url, title and timestamps play no part, so two tabs with
     * different urls but the same tag count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        String tag = this.tag;
        if (tag != null && obj != null && (obj instanceof WebContainerTabInfo)) {
            return StringsKt.equals(tag, ((WebContainerTabInfo) obj).tag, false);
        }
        return false;
    }

    public final String getCapturePreview() {
        return this.capturePreview;
    }

    public final String getTag() {
        return this.tag;
    }

    public final long getTimeStamp() {
        return this.timeStamp;
    }

    /**
     * Reads the same timeStamp field as getTimeStamp, and setTimeStamp$app_release writes that
     * same field.
     */
    public final long getTimeStamp$app_release() {
        return this.timeStamp;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * Hashes only the tag, and gives 0 when it is null. This matches equals, which also compares
     * only the tag.
     */
    @Override
    public int hashCode() {
        String tag = this.tag;
        if (tag != null) {
            return tag.hashCode();
        }
        return 0;
    }

    public final boolean isShowOffline() {
        return this.showOffline;
    }

    public final void setCapturePreview(String capturePreview) {
        this.capturePreview = capturePreview;
    }

    public final void setShowOffline(boolean showOffline) {
        this.showOffline = showOffline;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public final void setTimeStamp$app_release(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
