/*
 * Serializable data holder for an article, built from either a feed item (WatchWorldBean.NewsBean)
 * or a saved collection entry (MyCollection), with plain getters and setters. The two constructors
 * fill different sets of fields, so a getter may return null, 0 or false when its field was never
 * filled. NewsBean has a constructor that goes the other way, turning this bean back into a feed
 * item and parsing reading_num back to an int.
 */
package com.evvabex.activity.model;

import java.io.Serializable;

public class OfficialAccountArticleBean implements Serializable {

    /**
     * Neither constructor sets this; only setAccount_article_id does. Both constructors put the
     * source's account_article_id into id instead.
     */
    private String account_article_id;
    private String content_type;
    /**
     * date and weight are likewise filled only through their setters.
     */
    private String date;
    private int duration;
    private String id;
    private int image_type;
    private String image_url;
    private boolean is_fav;
    private OfficialAccount official_account;
    private String orig;
    /**
     * Kept as a String, while NewsBean stores an int; the constructors on both sides convert
     * between the two.
     */
    private String reading_num;
    private String srt_url;
    private SummaryBean summary;
    private String title;
    private String type_name;
    private String type_name_abbr;
    private String url;
    private int weight;

    /**
     * Copies the feed item's account_article_id into id. date, weight and account_article_id are
     * not copied and keep their defaults.
     */
    public OfficialAccountArticleBean(WatchWorldBean.NewsBean newsBean) {
        this.id = newsBean.getAccount_article_id();
        this.url = newsBean.getUrl();
        this.image_url = newsBean.getImage_url();
        this.title = newsBean.getTitle();
        this.summary = newsBean.getSummary();
        this.content_type = newsBean.getContent_type();
        this.orig = newsBean.getOrig();
        this.image_type = newsBean.getImage_type();
        this.official_account = newsBean.getOfficial_account();
        this.type_name = newsBean.getType_name();
        this.type_name_abbr = newsBean.getType_name_abbr();
        // Concatenation gives the decimal text of the int, e.g. 1520 becomes "1520", which
        // NewsBean's constructor can parse back.
        this.reading_num = newsBean.getReading_num()+"";
        this.srt_url = newsBean.getSrt_url();
        this.is_fav = newsBean.isIs_fav();
        this.duration = newsBean.getDuration();
    }

    /**
     * The collection's link becomes url and its name becomes title. summary, image_type, the type
     * names, duration, date and weight are left unset.
     */
    public OfficialAccountArticleBean(MyCollection collection) {
        this.id = collection.getAccount_article_id();
        this.url = collection.getLink();
        this.image_url = collection.getImage_url();
        this.title = collection.getName();
        this.content_type = collection.getContent_type();
        this.orig = collection.getOrig();
        this.official_account = collection.getOfficialAccount();
        // No read count is taken from the collection, so "0" is stored; as a digit string, it
        // parses to 0 in NewsBean's constructor.
        this.reading_num = "0" ;
        this.srt_url = collection.getSrt_url();
        // Anything built from a collection entry is marked as a favourite.
        this.is_fav = true;
    }

    public String getAccount_article_id() {
        return account_article_id;
    }

    public String getContent_type() {
        return content_type;
    }

    public String getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public String getId() {
        return id;
    }

    public int getImage_type() {
        return image_type;
    }

    public String getImage_url() {
        return image_url;
    }

    public OfficialAccount getOfficial_account() {
        return official_account;
    }

    public String getOrig() {
        return orig;
    }

    public String getReading_num() {
        return reading_num;
    }

    public String getSrt_url() {
        return srt_url;
    }

    public SummaryBean getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public String getType_name() {
        return type_name;
    }

    public String getType_name_abbr() {
        return type_name_abbr;
    }

    public String getUrl() {
        return url;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isIs_fav() {
        return is_fav;
    }

    public void setAccount_article_id(String account_article_id) {
        this.account_article_id = account_article_id;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage_type(int image_type) {
        this.image_type = image_type;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setIs_fav(boolean is_fav) {
        this.is_fav = is_fav;
    }

    public void setOfficial_account(OfficialAccount official_account) {
        this.official_account = official_account;
    }

    public void setOrig(String orig) {
        this.orig = orig;
    }

    public void setReading_num(String reading_num) {
        this.reading_num = reading_num;
    }

    public void setSrt_url(String srt_url) {
        this.srt_url = srt_url;
    }

    public void setSummary(SummaryBean summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public void setType_name_abbr(String type_name_abbr) {
        this.type_name_abbr = type_name_abbr;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
