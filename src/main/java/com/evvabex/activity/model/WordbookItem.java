/*
 * A plain holder for one wordbook row, filled through its setters and read by the list. Two
 * getters derive display text rather than returning a field. getCreateDate turns the stored
 * seconds into a day string, and getExplainHTMLString flattens the explanation list into one HTML
 * fragment. Everything else is a direct field accessor.
 */
package com.evvabex.activity.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One row of the wordbook list: a saved word (with its pronunciations and ordinary explanations)
 * or a saved sentence (with its translation). A row with no content is a date header.
 * createTime is the server's created_at, in epoch seconds.
 */
public class WordbookItem {
    private String id;
    private String content;
    private String contentType;
    private String transType;
    private String target;
    private String enus;
    private String en;
    private long createTime;
    /**
     * Starts as an empty list rather than null, so getExplainHTMLString gives "" for a row whose
     * explanations were never set; setExplains(null) would undo that.
     */
    private List<NewWord.Explain> explains = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getEnus() {
        return enus;
    }

    public void setEnus(String enus) {
        this.enus = enus;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /** The day the entry was saved, e.g. "2024-05-01"; rows of the same day share one header. */
    public String getCreateDate() {
        // Seconds are multiplied by 1000 because Date takes milliseconds, and the long literal
        // keeps the product from overflowing int. The default time zone and locale apply, so one
        // timestamp near midnight can fall on different days on different devices.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(createTime * 1000L));
    }

    public void setExplains(List<NewWord.Explain> explains) {
        this.explains = explains;
    }

    /** "pos explanation" lines joined by &lt;br&gt;, as the list row shows them. */
    public String getExplainHTMLString() {
        // With two explains (pos "n.", text "apple") and (pos "v.", text "eat"), the loop builds
        // "n. apple<br>v. eat"; the separator goes before every item but the first, so there is
        // never a trailing <br>.
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < explains.size(); i++) {
            if (i > 0) {
                html.append("<br>");
            }
            html.append(explains.get(i).getPos()).append(" ").append(explains.get(i).getExplaination());
        }
        return html.toString();
    }
}
