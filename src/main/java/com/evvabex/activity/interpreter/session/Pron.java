/*
 * Stores pronunciations as key/value strings and drops blank values on insert.
 */
package com.evvabex.activity.interpreter.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Pron implements Serializable {

    private Map<String, String> map;

    public Pron() {
        this.map = new HashMap<String, String>();
    }

    /**
     * Null or whitespace-only values are ignored, and stored values get a leading space. For
     * example, "abc" is stored as " abc". A repeated key overwrites the earlier value.
     */
    public void addValue(String key, String value) {
        // 过滤掉读音为NULL或者为空的值
        if (value != null && !value.trim().equalsIgnoreCase("")) {
            map.put(key, " " + value);
        }

    }

    /**
     * Returns the internal map itself, so changes made by the caller affect this object.
     */
    public Map<String, String> getValues() {
        return this.map;
    }

    /**
     * HashMap order is unspecified, and entries are joined with no separator. For example, one
     * entry "k" maps to "k -  abc", with two spaces because of the stored leading space.
     */
    @Override
    public String toString() {
        String returnStr = "";
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            returnStr = returnStr + key + " - " + map.get(key);
        }
        return returnStr;
    }
}
