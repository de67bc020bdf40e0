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

    public final Object addUserEntry(String userId, String name, Continuation continuation) {
        // The user id selects the dictionary URL and is also sent in the body.
        String url = UrlManager.Companion.getInstance().getUserDictUrl(userId) + "add";
        Map<String, String> map = MapsKt.mapOf(TuplesKt.to("user_id", userId), TuplesKt.to("name", name));
        ApiClient2 client = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$SimpleResponseType().getType();
        return client.post(url, map, type, continuation);
    }

    public final Object listUserEntries(String userId, Continuation continuation) {
        String url = UrlManager.Companion.getInstance().getUserDictUrl(userId) + "all";
        Map<String, String> map = MapsKt.mapOf(TuplesKt.to("user_id", userId), TuplesKt.to("os_type", "android"));
        ApiClient2 client = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$UserListResponseType().getType();
        return client.post(url, map, type, continuation);
    }

    public final Object generateAiGlossary(String content, String targetLanguage, String pageUrl, Continuation continuation) {
        String endpoint = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "ai_generate";
        Map<String, String> params = MapsKt.mutableMapOf(TuplesKt.to("content", content), TuplesKt.to("target_language", targetLanguage));
        // The url field is only sent when non-empty; null and "" are both omitted.
        if (pageUrl != null && pageUrl.length() != 0) {
            params.put("url", pageUrl);
        }
        ApiClient2 client = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$GenerateResponseType().getType();
        return client.post(endpoint, params, type, continuation);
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
    public final Object fetchGenerateStatus(String generateId, Continuation continuation) {
        String url = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "ai_generate/status";
        Map params = MapsKt.mapOf(TuplesKt.to("dict_generate_id", generateId));
        ApiClient2 client = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$GenerateStatusType().getType();
        return client.get(url, params, type, continuation);
    }

    public final Object saveAiGlossary(String dictName, String recordId, Continuation continuation) {
        String url = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "ai_generate/save";
        Map<String, String> params = MapsKt.mapOf(TuplesKt.to("dict_name", dictName), TuplesKt.to("dict_generate_record_id", recordId));
        ApiClient2 client = ApiClient2.Companion.getInstance();
        Type type = new GlossaryApi$SaveResponseType().getType();
        return client.post(url, params, type, continuation);
    }
}
