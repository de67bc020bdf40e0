/*
 * Every field has only a getter except date and time, which list code sets as display text, so
 * parsed entries keep their server values. A date header leaves the rest null, zero or false, so
 * rate in particular must be null-checked before its count is read.
 */
package com.evvabex.activity.model;

/**
 * One of the user's saved translations on a page (source sentence, its translation, the page),
 * or, with only date set, a date header of the list.
 */
public class MyTranslate {
    private String id;
    private String page_id;
    private String source;
    private String content;
    private String title;
    private String link;
    private boolean is_best;
    /**
     * A header row leaves it 0.
     */
    private long updated_at;
    private Rate rate;
    private String date;
    private String time;

    /** The votes the translation got. */
    public static class Rate {
        /**
         * A missing vote count and a count of zero both read 0.
         */
        private int LIKE;

        public int getLIKE() {
            return LIKE;
        }
    }

    public String getId() {
        return id;
    }

    public String getPage_id() {
        return page_id;
    }

    public String getSource() {
        return source;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public boolean isIs_best() {
        return is_best;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public Rate getRate() {
        return rate;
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
}
