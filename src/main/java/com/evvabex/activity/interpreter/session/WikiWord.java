/*
 * Serializable holder for a looked-up word, its translation, a source and a translated summary, a
 * site link and an image link. Every field starts as an empty string, so each getter returns ""
 * until a setter stores something else.
 */
package com.evvabex.activity.interpreter.session;

import java.io.Serializable;

public class WikiWord implements Serializable {

    private String wordSource = "";
    private String wordTarget="";
    private String summarySource="";
    private String summaryTarget="";
    private String siteLink="";
    private String imageLink="";

    public String getImageLink() {
        return imageLink;
    }

    public String getSiteLink() {
        return siteLink;
    }

    public String getSummarySource() {
        return summarySource;
    }

    public String getSummaryTarget() {
        return summaryTarget;
    }

    public String getWordSource() {
        return wordSource;
    }

    public String getWordTarget() {
        return wordTarget;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setSiteLink(String siteLink) {
        this.siteLink = siteLink;
    }

    /**
     * A null argument, or the literal text "null" in any letter case, is stored as an empty
     * string; for example "NULL" becomes "".
     */
    public void setSummarySource(String summarySource) {
        if(summarySource==null||summarySource.equalsIgnoreCase("null")){
            this.summarySource="";
        }else {
            this.summarySource = summarySource;
        }

    }

    /**
     * Same normalization as setSummarySource: null or "null" ignoring case becomes "", anything
     * else is kept as given.
     */
    public void setSummaryTarget(String summaryTarget) {
        if(summaryTarget==null||summaryTarget.equalsIgnoreCase("null")){
            this.summaryTarget="";
        }else {
            this.summaryTarget = summaryTarget;
        }
    }

    /**
     * Unlike the summary setters, stores the argument exactly as given, null included.
     */
    public void setWordSource(String wordSource) {
        this.wordSource = wordSource;
    }

    public void setWordTarget(String wordTarget) {
        this.wordTarget = wordTarget;
    }

    /**
     * Joins all six fields in declaration order into one labelled, underscore-separated string.
     */
    @Override
    public String toString() {
        return "wiki词:"+wordSource+"_wiki词译文:"+wordTarget+"_简介原文:"+summarySource +
                "_简介译文:"+summaryTarget+ "_链接:"+siteLink+"_图片链接:"+imageLink;
    }
}
