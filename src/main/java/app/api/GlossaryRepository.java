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
     * Defaults for unset mask bits: page 1, page size 10, dictId null, e.g. mask 6 uses both
     * defaults.
     */
    public static Object searchGlossary$default(GlossaryRepository glossaryRepository, String searchText, int page, int pageSize, String dictId, Continuation continuation, int mask, Object obj) {
        return glossaryRepository.searchGlossary(searchText, (mask & 2) != 0 ? 1 : page, (mask & 4) != 0 ? 10 : pageSize, (mask & 8) != 0 ? null : dictId, continuation);
    }

    public final Object fetchCommonGlossary(Continuation continuation) {
        ApiClient2 client = ApiClient2.Companion.getInstance();
        // A negative environment selects the develop config, otherwise formal.
        String url = UrlManager.Companion.getInstance().getEnvironment() < 0
                ? "https://cdn-web.example/flying-blade/develop/config/translate/common_glossary_android.json"
                : "https://cdn-web.example/flying-blade/formal/config/translate/common_glossary_android.json";
        Type type = new GlossaryRepository$GlossaryMapType().getType();
        return client.get(url, null, type, continuation);
    }


    /**
     * dictId is accepted but never sent.
     */
    public final Object searchGlossary(String searchText, int page, int pageSize, String dictId, Continuation continuation) {
        Map<String, String> params = MapsKt.mutableMapOf(TuplesKt.to("search_text", searchText), TuplesKt.to("page", String.valueOf(page)), TuplesKt.to("page_size", String.valueOf(pageSize)), TuplesKt.to("order_by", "-updated_at"));
        ApiClient2 client = ApiClient2.Companion.getInstance();
        String url = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "fuzzy_search";

        Type type = new GlossaryRepository$GlossarySearchType().getType();
        return client.get(url, params, type, continuation);
    }


    public final Object searchWords(String searchText, int page, int pageSize, String dictId, Continuation continuation) {
        Map params = MapsKt.mutableMapOf(TuplesKt.to("search_text", searchText), TuplesKt.to("page", String.valueOf(page)), TuplesKt.to("page_size", String.valueOf(pageSize)), TuplesKt.to("order_by", "-updated_at"));
        // dict_id is sent only when given, limiting the search to one dictionary.
        if (dictId != null) {
            params.put("dict_id", dictId);
        }
        ApiClient2 client = ApiClient2.Companion.getInstance();
        String url = UrlManager.Companion.getInstance().getGlossaryApiUrl() + "word/fuzzy_search";

        Type type = new GlossaryRepository$WordSearchType().getType();
        return client.get(url, params, type, continuation);
    }
}
