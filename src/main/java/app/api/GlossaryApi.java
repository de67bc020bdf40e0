package app.api;

import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.utils.UrlManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

import app.network.ApiClient2;

/**
 * Glossary endpoints; each call suspends through the given continuation and returns the client's
 * coroutine result.
 */
public final class GlossaryApi {

    private final Gson gson = ApiClient2.Companion.getInstance().getGson();

    public final Object addUserEntry(String str, String str2, Continuation continuation) {
        // The user id selects the dictionary URL and is also sent in the body.
        String q = UrlManager.Companion.getInstance().getUserDictUrl(str) + "add";
        Map<String, String> map = MapsKt.mapOf(TuplesKt.to("user_id", str), TuplesKt.to("name", str2));
        ApiClient2 companion = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$SimpleResponseType().getType();
        return companion.post(q, map, type, continuation);
    }

    public final Object listUserEntries(String str, Continuation continuation) {
        String q = UrlManager.Companion.getInstance().getUserDictUrl(str) + "all";
        Map<String, String> map = MapsKt.mapOf(TuplesKt.to("user_id", str), TuplesKt.to("os_type", "android"));
        ApiClient2 companion = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$UserListResponseType().getType();
        return companion.post(q, map, type, continuation);
    }

    public final Object generateAiGlossary(String str, String str2, String str3, Continuation continuation) {
        String str4 = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "ai_generate";
        Map<String, String> l = MapsKt.mutableMapOf(TuplesKt.to("content", str), TuplesKt.to("target_language", str2));
        // The url field is only sent when non-empty; null and "" are both omitted.
        if (str3 != null && str3.length() != 0) {
            l.put("url", str3);
        }
        ApiClient2 companion = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$GenerateResponseType().getType();
        return companion.post(str4, l, type, continuation);
    }

    /**
     * Never throws: null, JSON null, unexpected shapes and parse failures all yield a new empty
     * list.
     */
    public final List<Glossary> parseGlossaryList(JsonElement jsonElement) {
        Object fromJson;
        try {
            if (jsonElement == null || jsonElement.isJsonNull()) {
                return new ArrayList();
            }
            if (jsonElement.isJsonArray()) {
                fromJson = gson.fromJson(jsonElement, new GlossaryApi$GlossaryListType().getType());
                Intrinsics.checkNotNull(fromJson);
            } else if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
                // The list may also arrive as a JSON-encoded string
                fromJson = gson.fromJson(jsonElement.getAsString(), new GlossaryApi$GlossaryStringListType().getType());
                Intrinsics.checkNotNull(fromJson);
            } else {
                return new ArrayList();
            }
            return (List) fromJson;
        } catch (Exception e) {
            return new ArrayList();
        }
    }

    /**
     * The only GET here; the generate id goes as a query parameter.
     */
    public final Object fetchGenerateStatus(String str, Continuation continuation) {
        String str2 = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "ai_generate/status";
        Map e = MapsKt.mapOf(TuplesKt.to("dict_generate_id", str));
        ApiClient2 companion = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$GenerateStatusType().getType();
        return companion.get(str2, e, type, continuation);
    }

    public final Object saveAiGlossary(String str, String str2, Continuation continuation) {
        String str3 = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "ai_generate/save";
        Map<String, String> j = MapsKt.mapOf(TuplesKt.to("dict_name", str), TuplesKt.to("dict_generate_record_id", str2));
        ApiClient2 companion = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$SaveResponseType().getType();
        return companion.post(str3, j, type, continuation);
    }
}
