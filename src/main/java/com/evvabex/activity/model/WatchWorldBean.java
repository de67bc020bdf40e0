/*
 * Response shape for an article feed: a list of news items plus an integer rc, with the nested
 * NewsBean class holding each item. NewsBean can be built from an OfficialAccountArticleBean, and
 * that bean can be built from a NewsBean, so items pass back and forth between the two types. The
 * mapping is not symmetric: this direction copies both id and account_article_id, the other copies
 * account_article_id into id only, and reading_num switches between int and String.
 */
package com.evvabex.activity.model;

import java.util.List;

public class WatchWorldBean {

    /**
     * Stays null until setNews is called; no empty list is created by default.
     */
    private List<NewsBean> news;

    private int rc;

    public List<NewsBean> getNews() {
        return news;
    }

    public int getRc() {
        return rc;
    }

    public void setNews(List<NewsBean> news) {
        this.news = news;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }


    /**
     * One feed item. Because it declares a copy constructor, Java gives it no no-argument
     * constructor.
     */
    public static class NewsBean {

        private String account_article_id;
        private String url;
        private String image_url;
        private String title;
        private SummaryBean summary;
        private int image_type;
        private OfficialAccount official_account;
        private String type_name;
        private String type_name_abbr;
        private int reading_num;
        private boolean is_fav;
        private String content_type;
        private String orig;
        private String srt_url;
        private int duration;
        private String id;
        /**
         * The copy constructor never touches orig_url; only setOrig_url sets it.
         */
        private String orig_url;

        /**
         * Copies every field of the source except orig_url. image_type and duration go through
         * their setters, which simply assign.
         */
        public NewsBean(OfficialAccountArticleBean resultBean) {
            this.is_fav = resultBean.isIs_fav();
            this.id = resultBean.getId();
            this.account_article_id = resultBean.getAccount_article_id();
            this.url = resultBean.getUrl();
            this.image_url = resultBean.getImage_url();
            this.title = resultBean.getTitle();
            this.summary = resultBean.getSummary();
            this.content_type = resultBean.getContent_type();
            this.orig = resultBean.getOrig();
            this.official_account = resultBean.getOfficial_account();
            this.type_name = resultBean.getType_name();
            this.type_name_abbr = resultBean.getType_name_abbr();
            // The source keeps reading_num as a String. Null or empty becomes 0. Any other value
            // must be a decimal integer, e.g. "1520" gives 1520; text such as "1.5k" makes
            // Integer.parseInt throw NumberFormatException out of this constructor.
            if (resultBean.getReading_num() != null && !"".equals(resultBean.getReading_num())) {
                this.reading_num = Integer.parseInt(resultBean.getReading_num());
            } else {
                this.reading_num = 0;
            }
            this.srt_url = resultBean.getSrt_url();
            this.setImage_type(resultBean.getImage_type());
            this.setDuration(resultBean.getDuration());
        }

        public String getAccount_article_id() {
            return account_article_id;
        }

        public String getUrl() {
            return url;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getTitle() {
            return title;
        }

        public SummaryBean getSummary() {
            return summary;
        }

        public int getImage_type() {
            return image_type;
        }

        public OfficialAccount getOfficial_account() {
            return official_account;
        }

        public String getType_name() {
            return type_name;
        }

        public String getType_name_abbr() {
            return type_name_abbr;
        }

        public int getReading_num() {
            return reading_num;
        }

        public boolean isIs_fav() {
            return is_fav;
        }

        public String getContent_type() {
            return content_type;
        }

        public String getOrig() {
            return orig;
        }

        public String getSrt_url() {
            return srt_url;
        }

        public int getDuration() {
            return duration;
        }

        public String getId() {
            return id;
        }

        public void setAccount_article_id(String account_article_id) {
            this.account_article_id = account_article_id;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImage_url(String image_url) {
            this.image_url = image_url;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSummary(SummaryBean summary) {
            this.summary = summary;
        }

        public void setImage_type(int image_type) {
            this.image_type = image_type;
        }

        public void setOfficial_account(OfficialAccount official_account) {
            this.official_account = official_account;
        }

        public void setType_name(String type_name) {
            this.type_name = type_name;
        }

        public void setType_name_abbr(String type_name_abbr) {
            this.type_name_abbr = type_name_abbr;
        }

        public void setReading_num(int reading_num) {
            this.reading_num = reading_num;
        }

        public void setIs_fav(boolean is_fav) {
            this.is_fav = is_fav;
        }

        public void setContent_type(String content_type) {
            this.content_type = content_type;
        }

        public void setOrig(String orig) {
            this.orig = orig;
        }

        public void setSrt_url(String srt_url) {
            this.srt_url = srt_url;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getOrig_url() {
            return orig_url;
        }

        public void setOrig_url(String orig_url) {
            this.orig_url = orig_url;
        }
    }
}
