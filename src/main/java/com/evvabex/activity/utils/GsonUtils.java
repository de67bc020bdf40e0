package com.evvabex.activity.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Json 解析工具。
 */
public abstract class GsonUtils {

    private static Gson gson = new Gson();

    /**
     * 将对象转化为 Json 数据。
     * <p>
     *
     * @param obj Java对象。
     * @return 转化后的 Json 数据。
     */
    public static String toJson(Object obj) {
        // null and any failure both give "", so callers cannot tell them from each other by the
        // result.
        if (obj == null) {
            return "";
        }
        String json = null;
        if (gson != null) {
            try {
                json = gson.toJson(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json == null ? "" : json;
    }

    /**
     * 将 Json 数据转化为对象。
     * <p>
     *
     * @param json Json 数据。
     * @param type 转化的数据类型，一般为 xxx.class。
     * @return Java对象。
     */
    public static <T> T fromJson(String json, Class<T> type) {
        T object = null;
        if (gson != null) {
            try {
                // Malformed JSON gives null and does not throw.
                object = gson.fromJson(json, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return object;
    }


    /**
     * 将 Json 数据转化为列表。
     *
     * @param json Json 数据。
     * @param type 未被使用，元素按通用类型解析。
     * @return List 列表对象，解析失败时为 null。
     */
    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        List<T> object = null;
        try {
            // The type argument is ignored; objects come back as Maps and numbers as Double.
            object = gson.fromJson(json, new TypeToken<List<Object>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * 将 Json 数组转化为列表。
     *
     * @param json Json 数据。
     * @param type 转化的数据类型，如 xxx.class。
     * @return List 列表对象。
     */
    public static List fromJsonArray(String json, Class type) {
        List list = new ArrayList<>();
        // Parsing runs outside the try, so malformed JSON or a non-array root throws to the
        // caller.
        JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
        try {
            // If one element fails, the elements before it are kept and the rest are skipped.
            for (JsonElement jsonElement : jsonArray) {
                list.add(gson.fromJson(jsonElement, type));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

}
