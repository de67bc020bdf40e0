/*
 * Groups a user's profile-page statistics with their UserInfo. Most counts are kept as Strings,
 * while the two reading counters are ints, and all are plain fields read and written through
 * getters and setters. Because both UserCenter and UserInfo implement Serializable, an instance
 * and its nested UserInfo can be written together with Java serialization.
 */
package com.evvabex.activity.model;

import java.io.Serializable;

public class UserCenter implements Serializable {
    /**
     * These counts are Strings, so callers must parse them before doing arithmetic, and an unset
     * one is null rather than 0.
     */
    private String reading_time_this_week;
    private String follow_count;
    private String be_liked_count;
    private String mvp_count;
    private String page_favorite_count;
    private String history_count;
    private String translation_count;
    /**
     * The two reading counters share one declaration and are ints, so unlike the String counts
     * above they default to 0 when never set.
     */
    private int continuous_reading_count, reading_page_count;
    /**
     * This stays null until setUserInfo is called, so callers of getUserInfo must handle null.
     */
    private UserInfo userInfo;

    public String getBe_liked_count() {
        return be_liked_count;
    }

    public int getContinuous_reading_count() {
        return continuous_reading_count;
    }

    public String getFollow_count() {
        return follow_count;
    }

    public String getHistory_count() {
        return history_count;
    }

    public String getMvp_count() {
        return mvp_count;
    }

    public String getPage_favorite_count() {
        return page_favorite_count;
    }

    public int getReading_page_count() {
        return reading_page_count;
    }

    public String getReading_time_this_week() {
        return reading_time_this_week;
    }

    public String getTranslation_count() {
        return translation_count;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setBe_liked_count(String be_liked_count) {
        this.be_liked_count = be_liked_count;
    }

    public void setContinuous_reading_count(int continuous_reading_count) {
        this.continuous_reading_count = continuous_reading_count;
    }

    public void setFollow_count(String follow_count) {
        this.follow_count = follow_count;
    }

    public void setHistory_count(String history_count) {
        this.history_count = history_count;
    }

    public void setMvp_count(String mvp_count) {
        this.mvp_count = mvp_count;
    }

    public void setPage_favorite_count(String page_favorite_count) {
        this.page_favorite_count = page_favorite_count;
    }

    public void setReading_page_count(int reading_page_count) {
        this.reading_page_count = reading_page_count;
    }

    public void setReading_time_this_week(String reading_time_this_week) {
        this.reading_time_this_week = reading_time_this_week;
    }

    public void setTranslation_count(String translation_count) {
        this.translation_count = translation_count;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
