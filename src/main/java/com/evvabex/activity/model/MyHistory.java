/*
 * Uses one mutable type for several row kinds, so readers should expect null in any field a row's
 * kind leaves empty. id, read_at and Title.source have getters only and keep the parsed values,
 * while the setters let list code fill the display fields and replace the link, title, content
 * type and translated title in place.
 */
package com.evvabex.activity.model;

/**
 * One web page of the user's reading history (server list: id, link, title {source, zh}, read_at in
 * seconds, content_type), or a date header row of the history lists, which only has a date. date
 * and time are the display texts the lists compute; iconUrl, orig and orig_color are set for the
 * web home's site suggestions.
 */
public class MyHistory {
    private String id;
    private String link;
    /**
     * Null on a header row and on any entry parsed without a title, so check it before reading
     * source or zh.
     */
    private Title title;
    /**
     * Whole seconds; a header row never sets it, so it reads 0 there and is not a real read time.
     */
    private long read_at;
    private String content_type;
    private String date;
    private String time;
    private String iconUrl;
    private String orig;
    private String orig_color;

    /** The page title as read (source) and translated (zh). */
    public class Title {
        private String source;
        private String zh;

        public String getSource() {
            return source;
        }

        public String getZh() {
            return zh;
        }

        public void setZh(String zh) {
            this.zh = zh;
        }
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Title getTitle() {
        return title;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public long getRead_at() {
        return read_at;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getOrig() {
        return orig;
    }

    public void setOrig(String orig) {
        this.orig = orig;
    }

    public String getOrig_color() {
        return orig_color;
    }

    public void setOrig_color(String orig_color) {
        this.orig_color = orig_color;
    }
}
