/*
 * A LitePal DataSupport record for one web work: its title, author, url, host, site type, workId
 * and two time values, plus a list of WebChapterBean chapters. The chapter list is a transient
 * field. rmSuccessOffline prunes that list in place. WebWorkBeanWrapper does the opposite: it
 * copies out only the chapters flagged successOffline.
 */
package com.evvabex.activity.model;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.litepal.crud.DataSupport;

public final class WebWorkBean extends DataSupport {
    public static final int $stable = 8;
    private String author;
    /**
     * The list starts as an empty ArrayList, and setChapters refuses null, so callers going
     * through these methods always see a non-null list.
     */
    private transient List<WebChapterBean> chapters = new ArrayList();
    private long chaptersUpdateTime;
    private int createTime;
    private String host;
    private int id;
    private String siteType;
    private String title;
    private String url;
    private String workId;

    public final String getAuthor() {
        return this.author;
    }

    public final List<WebChapterBean> getChapters() {
        return this.chapters;
    }

    public final long getChaptersUpdateTime() {
        return this.chaptersUpdateTime;
    }

    public final int getCreateTime() {
        return this.createTime;
    }

    public final String getHost() {
        return this.host;
    }

    public final int getId() {
        return this.id;
    }

    public final String getSiteType() {
        return this.siteType;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getWorkId() {
        return this.workId;
    }

    /**
     * Removes, in place, every chapter whose successOffline flag is set. The list changed is the
     * same one given to setChapters, so whoever passed it in also sees the removals.
     */
    public final void rmSuccessOffline() {
        // Walks from the last index down to 0, so a removal never shifts an index still to be
        // visited. For example, with flags [true, false, true] it removes index 2 and then index
        // 0, leaving the single false chapter.
        for (int size = this.chapters.size() - 1; -1 < size; size--) {
            if (this.chapters.get(size).getSuccessOffline()) {
                this.chapters.remove(size);
            }
        }
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Stores the given list itself rather than a copy, and throws if it is null.
     */
    public final void setChapters(List<WebChapterBean> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.chapters = list;
    }

    public final void setChaptersUpdateTime(long chaptersUpdateTime) {
        this.chaptersUpdateTime = chaptersUpdateTime;
    }

    public final void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setSiteType(String siteType) {
        this.siteType = siteType;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setWorkId(String workId) {
        this.workId = workId;
    }
}
