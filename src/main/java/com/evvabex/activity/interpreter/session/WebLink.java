/*
 * Holds the data for one web link: an id, source and target titles, source and target summaries, a
 * URL, an image link, a site name, and an account id and avatar pair. Every field except siteName
 * starts null. Apart from toString, every method is a plain getter or setter that stores values as
 * given, with no checks.
 */
package com.evvabex.activity.interpreter.session;

import java.io.Serializable;

public class WebLink implements Serializable {
    private String id;
    private String titleSource;
    private String titleTarget;
    private String summarySource;
    private String summaryTarget;
    private String url;
    private String imageLink;
    private String siteName = "test";

    private String officialAccountId;
    private String officialAccountAvatar;

    public WebLink() {
    }

    public String getId() {
        return id;
    }

    public String getTitleSource() {
        return titleSource;
    }

    public String getTitleTarget() {
        return titleTarget;
    }

    public String getSummarySource() {
        return summarySource;
    }

    public String getSummaryTarget() {
        return summaryTarget;
    }

    public String getUrl() {
        return url;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitleSource(String titleSource) {
        this.titleSource = titleSource;
    }

    public void setTitleTarget(String titleTarget) {
        this.titleTarget = titleTarget;
    }

    public void setSummarySource(String summarySource) {
        this.summarySource = summarySource;
    }

    public void setSummaryTarget(String summaryTarget) {
        this.summaryTarget = summaryTarget;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getOfficialAccountId() {
        return officialAccountId;
    }

    public void setOfficialAccountId(String officialAccountId) {
        this.officialAccountId = officialAccountId;
    }

    public String getOfficialAccountAvatar() {
        return officialAccountAvatar;
    }

    public void setOfficialAccountAvatar(String officialAccountAvatar) {
        this.officialAccountAvatar = officialAccountAvatar;
    }

    @Override
    public String toString() {
        // Joins seven fields with "_" and prints null fields as "null". For example, id "7" with
        // nothing else set gives "7_null_null_null_null_null_null". siteName, officialAccountId
        // and officialAccountAvatar are left out.
        return this.id + "_" + this.titleSource + "_" + this.titleTarget + "_" +
                this.summarySource + "_" + this.summaryTarget + "_" + this.url + "_" + this.imageLink;
    }
}
