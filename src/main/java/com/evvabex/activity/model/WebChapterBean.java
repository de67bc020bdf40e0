/*
 * A LitePal DataSupport record for one chapter of a web work, tied to its work through workId and
 * holding its host, url, title, position index, local path and two offline flags. The
 * successOffline flag decides how other model classes treat the chapter:
 * WebWorkBean.rmSuccessOffline removes chapters that have it set, while WebWorkBeanWrapper keeps
 * only those chapters as its children. Every field can be changed through a plain setter, and none
 * of them is checked for null or range.
 */
package com.evvabex.activity.model;

import org.litepal.crud.DataSupport;

public final class WebChapterBean extends DataSupport {
    public static final int $stable = 8;
    private String chapterId;
    private String host;
    private int id;
    private int index;
    private String localPath;
    private boolean offline;
    /**
     * When true, the chapter is shown as a child by WebWorkBeanWrapper and is removed from its
     * work's list by WebWorkBean.rmSuccessOffline.
     */
    private boolean successOffline;
    private String title;
    private String url;
    private String workId;

    public final String getChapterId() {
        return this.chapterId;
    }

    public final String getHost() {
        return this.host;
    }

    public final int getId() {
        return this.id;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getLocalPath() {
        return this.localPath;
    }

    public final boolean getOffline() {
        return this.offline;
    }

    public final boolean getSuccessOffline() {
        return this.successOffline;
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

    public final void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public final void setOffline(boolean offline) {
        this.offline = offline;
    }

    public final void setSuccessOffline(boolean successOffline) {
        this.successOffline = successOffline;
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
