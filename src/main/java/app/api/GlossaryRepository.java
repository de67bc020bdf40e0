package app.api;

import com.evvabex.activity.utils.UrlManager;

import java.lang.reflect.Type;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import app.network.ApiClient2;

public final class GlossaryRepository {

    /**
     * Defaults for unset mask bits: page 1, page size 10, str2 null, e.g. mask 6 uses both
     * defaults.
     */
    public static Object searchGlossary$default(GlossaryRepository glossaryRepository, String str, int i, int i2, String str2, Continuation continuation, int i3, Object obj) {
        return glossaryRepository.searchGlossary(str, (i3 & 2) != 0 ? 1 : i, (i3 & 4) != 0 ? 10 : i2, (i3 & 8) != 0 ? null : str2, continuation);
    }

    public final Object fetchCommonGlossary(Continuation continuation) {
        ApiClient2 companion = ApiClient2.Companion.getInstance();
        // A negative environment selects the develop config, otherwise formal.
        String url = UrlManager.Companion.getInstance().getEnvironment() < 0
                ? "https://cdn-web.example/flying-blade/develop/config/translate/common_glossary_android.json"
                : "https://cdn-web.example/flying-blade/formal/config/translate/common_glossary_android.json";
        Type type = new GlossaryRepository$GlossaryMapType().getType();
        return companion.get(url, null, type, continuation);
    }


    /**
     * str2 is accepted but never sent.
     */
    public final Object searchGlossary(String str, int i, int i2, String str2, Continuation continuation) {
        Map<String, String> l = MapsKt.mutableMapOf(TuplesKt.to("search_text", str), TuplesKt.to("page", String.valueOf(i)), TuplesKt.to("page_size", String.valueOf(i2)), TuplesKt.to("order_by", "-updated_at"));
        ApiClient2 companion = ApiClient2.Companion.getInstance();
        String glossary_search_api = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "fuzzy_search";

        Type type = new GlossaryRepository$GlossarySearchType().getType();
        return companion.get(glossary_search_api, l, type, continuation);
    }


    public final Object searchWords(String str, int i, int i2, String str2, Continuation continuation) {
        Map k = MapsKt.mutableMapOf(TuplesKt.to("search_text", str), TuplesKt.to("page", String.valueOf(i)), TuplesKt.to("page_size", String.valueOf(i2)), TuplesKt.to("order_by", "-updated_at"));
        // dict_id is sent only when given, limiting the search to one dictionary.
        if (str2 != null) {
            k.put("dict_id", str2);
        }
        ApiClient2 companion = ApiClient2.Companion.getInstance();
        String word_search_api = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "word/fuzzy_search";

        Type type = new GlossaryRepository$WordSearchType().getType();
        return companion.get(word_search_api, k, type, continuation);
    }
}
