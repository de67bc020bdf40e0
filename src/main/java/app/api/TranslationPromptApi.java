package app.api;

import com.evvabex.activity.model.TranslateShortcuts;
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.utils.UrlManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.network.ApiClient2;
import app.network.Result;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.collections.CollectionsKt;

/**
 * CRUD calls for translation style prompts and shortcuts, plus a dictionary update.
 */
public final class TranslationPromptApi {

    /**
     * "type" is always "style", and null fields are left out rather than sent as null.
     */
    public final Object createPrompt(String name, String systemPrompt, String emoji, Continuation<? super Result> continuation) {
        Map hashMap = new HashMap();
        if (name != null) {
            hashMap.put("name", name);
        }
        hashMap.put("type", "style");
        if (systemPrompt != null) {
            hashMap.put("system_prompt", systemPrompt);
        }
        if (emoji != null) {
            hashMap.put("emoji", emoji);
        }
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_prompts", hashMap, new StyleModelType().getType(), continuation);
    }

    public final Object deletePrompt(String promptId, Continuation<? super Result> continuation) {
        // promptId is placed directly into the path, so a null id yields "/null/delete". No body
        // is sent.
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_prompts/" + promptId + "/delete", (Map) null, new DeletePromptType().getType(), continuation);
    }

    public final Object deleteShortcut(String shortcutId, Continuation<? super Result> continuation) {
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_shortcuts/" + shortcutId + "/delete", (Map) null, new DeleteShortcutType().getType(), continuation);
    }

    /**
     * Each flag is sent only when true, and both may be set at once.
     */
    public final Object listPrompts(boolean customOnly, boolean defaultOnly, Continuation<? super Result> continuation) {
        Map hashMap = new HashMap();
        if (customOnly) {
            hashMap.put("custom_only", "true");
        }
        if (defaultOnly) {
            hashMap.put("default_only", "true");
        }
        return ApiClient2.Companion.getInstance().get(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_prompts", hashMap, new StyleListType().getType(), continuation);
    }

    public final Object listShortcuts(Continuation<? super Result> continuation) {
        return ApiClient2.Companion.getInstance().get(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_shortcuts", (Map) null, new ShortcutListType().getType(), continuation);
    }

    /**
     * Each dictionary is wrapped in a one-element list under dict_name. dict_name is left out when
     * both dictionaries are null.
     */
    public final Object createShortcut(String name, String model, String commonDict, String customDict, String promptId, Continuation<? super Result> continuation) {
        Map hashMap = new HashMap();
        if (commonDict != null) {
            hashMap.put("common_dict", CollectionsKt.listOf(new String[]{commonDict}));
        }
        if (customDict != null) {
            hashMap.put("custom_dict", CollectionsKt.listOf(new String[]{customDict}));
        }
        Map params = new HashMap();
        if (name != null) {
            params.put("name", name);
        }
        if (model != null) {
            params.put("model", model);
        }
        if (!hashMap.isEmpty()) {
            params.put("dict_name", hashMap);
        }
        if (promptId != null) {
            params.put("translate_prompt_id", promptId);
        }
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_shortcuts", params, new ShortcutType().getType(), continuation);
    }

    /**
     * This goes to the page service, not the translate service.
     */
    public final Object updateDict(HashMap<String, Object> hashMap, Continuation<? super Result> continuation) {
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getPageBaseUrl() + "/page/dict/update", hashMap, new UpdateDictType().getType(), continuation);
    }

    /**
     * Same body as createPrompt. The id in the path selects which prompt to update.
     */
    public final Object updatePrompt(String promptId, String name, String systemPrompt, String emoji, Continuation<? super Result> continuation) {
        Map hashMap = new HashMap();
        if (name != null) {
            hashMap.put("name", name);
        }
        hashMap.put("type", "style");
        if (systemPrompt != null) {
            hashMap.put("system_prompt", systemPrompt);
        }
        if (emoji != null) {
            hashMap.put("emoji", emoji);
        }
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_prompts/" + promptId + "/update", hashMap, new UpdatePromptType().getType(), continuation);
    }
}
