/*
 * Wraps org.json lookups so callers never branch on null objects or catch exceptions; every alias
 * at the bottom delegates to an opt method, optionally after parse.
 */
package app.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads of JSON fields: a null object, a missing key or a JSON null give "", 0, false or
 * an empty array instead of an exception. The String forms parse the text first; unparsable text
 * reads like a missing key.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Returns null for null or malformed text, which the callers then treat like a null object.
     */
    private static JSONObject parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null, so either gives "" rather
        // than the text "null".
        if (json == null || json.isNull(key)) {
            return "";
        }
        // Non-string values come back as their text, e.g. 5 as "5" and true as "true".
        return json.optString(key, "");
    }

    public static String optString(String json, String key) {
        return optString(parse(json), key);
    }

    public static int optInt(JSONObject json, String key) {
        // org.json coerces numeric strings, so "12" reads as 12; anything it cannot convert reads
        // as 0.
        return json == null ? 0 : json.optInt(key, 0);
    }

    public static long optLong(JSONObject json, String key) {
        return json == null ? 0L : json.optLong(key, 0L);
    }

    public static boolean optBoolean(JSONObject json, String key) {
        return json != null && json.optBoolean(key, false);
    }

    /** The array under the key; an array given as JSON text is parsed. */
    public static JSONArray optArray(JSONObject json, String key) {
        Object value = json == null ? null : json.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        // An array stored as text is parsed: "[1,2]" gives a two-element array, while text that is
        // not an array falls through to the empty one.
        if (value instanceof String) {
            try {
                return new JSONArray((String) value);
            } catch (JSONException ignored) {
            }
        }
        // Never returns null, so callers can iterate the result directly.
        return new JSONArray();
    }

    public static JSONObject optObject(JSONObject json, String key) {
        // Unlike the array reads this can return null: for a null object, a missing key or a value
        // that is not an object.
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return optArray(json, key);
    }

    public static JSONArray optJSONArray(JSONObject json, String key) {
        return optArray(json, key);
    }

    public static JSONArray optJSONArray(String json, String key) {
        return optArray(parse(json), key);
    }

    public static String getString(JSONObject json, String key) {
        return optString(json, key);
    }

    public static int getInt(JSONObject json, String key) {
        return optInt(json, key);
    }

    public static long getLong(JSONObject json, String key) {
        return optLong(json, key);
    }

    public static String parseString(String json, String key) {
        return optString(parse(json), key);
    }

    public static JSONArray parseArray(String json, String key) {
        return optArray(parse(json), key);
    }

    public static String getJsonString(JSONObject json, String key) {
        return optString(json, key);
    }

    public static String parseStringField(String json, String key) {
        return parseString(json, key);
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return optArray(json, key);
    }
}
