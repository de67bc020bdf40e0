/*
 * Pairs a dictionary entry with a wiki entry for one term and reports whether each part has
 * content. The dictionary part counts as empty when it is missing or its item is blank. The wiki
 * part counts as empty when it is missing, when both summaries are null, or when both are empty
 * strings.
 */
package com.evvabex.activity.interpreter.session;

import com.evvabex.activity.utils.Logger;

import java.io.Serializable;

public class DictWords implements Serializable {

    private DictionaryWord dictionaryWord;
    private WikiWord wikiWord;

    public DictWords() {
    }

    public DictionaryWord getDictionaryWord() {
        return dictionaryWord;
    }

    public WikiWord getWikiWord() {
        return wikiWord;
    }

    public void setDictionaryWord(DictionaryWord dictionaryWord) {
        this.dictionaryWord = dictionaryWord;
    }

    public void setWikiWord(WikiWord wikiWord) {
        this.wikiWord = wikiWord;
    }

    public boolean isDictionaryWordNoValue() {
        if (dictionaryWord == null || dictionaryWord.getItem().equalsIgnoreCase("")) {
            return true;
        }
        return false;
    }

    /**
     * Trace: with source "" and target null, the outer test passes because source is non-null, but
     * the inner test fails because target is null, so this returns false. That mixed case
     * therefore counts as having a value.
     */
    public boolean isWikiNoValue() {
        if (wikiWord != null && (wikiWord.getSummarySource() != null || wikiWord.getSummaryTarget() != null)) {
            Logger.d("wiki word:" + wikiWord + "  - " + wikiWord.getSummarySource() + "  - " + wikiWord.getSummaryTarget());
            if (wikiWord.getSummarySource() != null && wikiWord.getSummaryTarget() != null & "".equalsIgnoreCase(wikiWord.getSummarySource()) && "".equalsIgnoreCase(wikiWord.getSummaryTarget())) {
                return true;
            } else {
                return false;
            }

        } else {
            return true;
        }

    }

    @Override
    public String toString() {
        // Both wikiWord and dictionaryWord must be set before this is called, because each one is
        // dereferenced.
        return wikiWord.toString() + " _ " + dictionaryWord.toString();
    }
}
