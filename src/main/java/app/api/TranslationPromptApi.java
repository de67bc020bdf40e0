/*
 * Wraps the translate service's prompt and shortcut endpoints, plus the page service's dictionary
 * update. Each method builds an optional parameter map and joins a path onto a base URL from
 * UrlManager. It then calls ApiClient2's get or post with a Gson type token naming the expected
 * reply. Null arguments are left out of the map instead of being sent as empty strings, and
 * HashMap gives no key order.
 */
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

public final class TranslationPromptApi {

    /**
     * type is always "style", so this only creates style prompts. The reply is the created
     * TranslationStyleModel.
     */
    public final Object createPrompt(String name, String systemPrompt, String emoji, Continuation<? super Result> continuation) {
        Map params = new HashMap();
        if (name != null) {
            params.put("name", name);
        }
        params.put("type", "style");
        if (systemPrompt != null) {
            params.put("system_prompt", systemPrompt);
        }
        if (emoji != null) {
            params.put("emoji", emoji);
        }
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_prompts", params, new StyleModelType().getType(), continuation);
    }

    /**
     * The id goes into the path as given and no body map is sent. The reply carries no payload.
     */
    public final Object deletePrompt(String promptId, Continuation<? super Result> continuation) {
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_prompts/" + promptId + "/delete", (Map) null, new DeletePromptType().getType(), continuation);
    }

    /**
     * Same pattern as deletePrompt, applied to a shortcut id.
     */
    public final Object deleteShortcut(String shortcutId, Continuation<? super Result> continuation) {
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_shortcuts/" + shortcutId + "/delete", (Map) null, new DeleteShortcutType().getType(), continuation);
    }

    /**
     * Each flag is sent as the string "true" only when set, and false sends nothing. Both may be
     * sent at once, and with neither the map is empty.
     */
    public final Object listPrompts(boolean customOnly, boolean defaultOnly, Continuation<? super Result> continuation) {
        Map params = new HashMap();
        if (customOnly) {
            params.put("custom_only", "true");
        }
        if (defaultOnly) {
            params.put("default_only", "true");
        }
        return ApiClient2.Companion.getInstance().get(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_prompts", params, new StyleListType().getType(), continuation);
    }

    /**
     * Takes no parameters and reads the reply as a list of TranslateShortcuts.
     */
    public final Object listShortcuts(Continuation<? super Result> continuation) {
        return ApiClient2.Companion.getInstance().get(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_shortcuts", (Map) null, new ShortcutListType().getType(), continuation);
    }

    /**
     * Each dictionary name is wrapped in a one-item list under dict_name, so commonDict "a" with
     * customDict null gives dict_name {"common_dict":["a"]}. When both are null, dict_name is left
     * out.
     */
    public final Object createShortcut(String name, String model, String commonDict, String customDict, String promptId, Continuation<? super Result> continuation) {
        Map dictNames = new HashMap();
        if (commonDict != null) {
            dictNames.put("common_dict", CollectionsKt.listOf(new String[]{commonDict}));
        }
        if (customDict != null) {
            dictNames.put("custom_dict", CollectionsKt.listOf(new String[]{customDict}));
        }
        Map params = new HashMap();
        if (name != null) {
            params.put("name", name);
        }
        if (model != null) {
            params.put("model", model);
        }
        if (!dictNames.isEmpty()) {
            params.put("dict_name", dictNames);
        }
        if (promptId != null) {
            params.put("translate_prompt_id", promptId);
        }
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_shortcuts", params, new ShortcutType().getType(), continuation);
    }

    /**
     * Forwards the caller's map unchanged to the page service, so the caller decides every key.
     */
    public final Object updateDict(HashMap<String, Object> params, Continuation<? super Result> continuation) {
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getPageBaseUrl() + "/page/dict/update", params, new UpdateDictType().getType(), continuation);
    }

    /**
     * Sends the same body as createPrompt to this prompt's update path and returns the updated
     * TranslationStyleModel.
     */
    public final Object updatePrompt(String promptId, String name, String systemPrompt, String emoji, Continuation<? super Result> continuation) {
        Map params = new HashMap();
        if (name != null) {
            params.put("name", name);
        }
        params.put("type", "style");
        if (systemPrompt != null) {
            params.put("system_prompt", systemPrompt);
        }
        if (emoji != null) {
            params.put("emoji", emoji);
        }
        return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getTranslateBaseUrl() + "/v1/translate_prompts/" + promptId + "/update", params, new UpdatePromptType().getType(), continuation);
    }
}
