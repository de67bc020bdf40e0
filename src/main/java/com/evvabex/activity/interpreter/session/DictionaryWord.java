/*
 * Holds a headword, its list of explanations and its pronunciations. The fields start as an empty
 * string, an empty list and an empty Pron, so the getters return non-null values on a fresh
 * object. Setters replace these references directly.
 */
package com.evvabex.activity.interpreter.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DictionaryWord implements Serializable {
    private String item = "";
    private List<String> explainations = new ArrayList<String>();
    private Pron pron = new Pron();

    public DictionaryWord() {

    }

    public List<String> getExplainations() {
        return explainations;
    }

    public String getItem() {
        return item;
    }

    public Pron getPron() {
        return pron;
    }

    public void setExplainations(List<String> explainations) {
        this.explainations = explainations;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setPron(Pron pron) {
        this.pron = pron;
    }

    @Override
    public String toString() {
        // With item "go" and one explanation "x", the text is "词:go释义:x - " followed by the Pron
        // string.
        String returnStr = "词:" + item;
        for (int i = 0; i < explainations.size(); i++) {
            returnStr = returnStr + "释义:" + explainations.get(i).toString() + " - ";
        }
        returnStr += pron.toString();
        return returnStr;
    }
}
