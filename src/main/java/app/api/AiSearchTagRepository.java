package app.api;

import android.content.Context;

import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UrlManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地化 AI 搜索标签仓储（fandoms/freeforms + 搜索关键词）。
 */
public final class AiSearchTagRepository {

    public static final AiSearchTagRepository INSTANCE = new AiSearchTagRepository();

    /**
     * Not read in the shown code.
     */
    public static final int BATCH_SIZE;

    static {
        BATCH_SIZE = 8;
    }

    private static final String TAG = "AISearchTagRepository";
    /**
     * Volatile so a refresh clearing the cache on a network thread is seen by readers; null means
     * reload on next access.
     */
    private static volatile List fandomCache;
    private static volatile List freeformCache;

    /**
     * Display name plus lowercase, trimmed, distinct keywords; matching is exact, not substring.
     */
    public static final class SearchTag {

        private final String display;
        private final List keywords;

        public SearchTag(String display, List keywords) {
            this.display = display;
            this.keywords = keywords;
        }

        public final String getDisplay() {
            return this.display;
        }

        public final boolean matchesKeyword(String query) {
            // The query must already be trimmed and lowercased to match.
            return this.keywords.contains(query);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SearchTag)) {
                return false;
            }
            SearchTag other = (SearchTag) obj;
            if (!Intrinsics.areEqual(this.display, other.display)) {
                return false;
            }
            return Intrinsics.areEqual(this.keywords, other.keywords);
        }

        @Override
        public int hashCode() {
            return (this.display.hashCode() * 31) + this.keywords.hashCode();
        }

        @Override
        public String toString() {
            return "Tag(display=" + this.display + ", keywords=" + this.keywords + ")";
        }
    }

    /**
     * Both downloads run asynchronously; a cache is cleared only after its file saves, so the next
     * search rereads disk.
     */
    public final void refresh(Context context) {
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNull(applicationContext);
        fetchRemote(applicationContext, UrlManager.Companion.getInstance().getFandomsUrl(), "fandoms.json", () -> {
            clearFandoms();
            return Unit.INSTANCE;
        });
        fetchRemote(applicationContext, UrlManager.Companion.getInstance().getFreeformsUrl(), "freeforms.json", () -> {
            clearFreeforms();
            return Unit.INSTANCE;
        });
    }

    private static final Unit clearFandoms() {
        fandomCache = null;
        return Unit.INSTANCE;
    }

    private static final Unit clearFreeforms() {
        freeformCache = null;
        return Unit.INSTANCE;
    }

    public final List searchFandoms(Context context, String query) {
        return filterTags(getFandoms(context), query);
    }

    public final List searchFreeforms(Context context, String query) {
        return filterTags(getFreeforms(context), query);
    }

    private AiSearchTagRepository() {
    }

    /**
     * Two threads may load concurrently; the later write wins, which only costs a duplicate read.
     */
    private final List getFandoms(Context context) {
        List cached = fandomCache;
        if (cached != null) {
            return cached;
        }
        List loaded = loadTags(context, "fandoms.json", "ai_search/fandoms.json");
        // An empty result is cached too, so it is not retried until a refresh clears it.
        fandomCache = loaded;
        return loaded;
    }

    private final List getFreeforms(Context context) {
        List cached = freeformCache;
        if (cached != null) {
            return cached;
        }
        List loaded = loadTags(context, "freeforms.json", "ai_search/freeforms.json");
        freeformCache = loaded;
        return loaded;
    }

    // 优先读取下载到本地的文件，为空时回退到 assets 内置文件
    private final List loadTags(Context context, String fileName, String assetFile) {
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNull(appContext);

        String local = readLocalFile(appContext, fileName);
        if (local != null && !StringsKt.isBlank(local)) {
            List parsed = parseTags(local, "local:" + fileName);
            // An empty parse of the local file, e.g. malformed JSON, falls back to assets instead
            // of returning nothing.
            if (!((Collection) parsed).isEmpty()) {
                return parsed;
            }
        }

        String asset = readAsset(appContext, assetFile);
        return parseTags(asset, "asset:" + assetFile);
    }

    private final List parseTags(String json, String source) {
        // A missing asset arrives here as null and becomes an empty list.
        if (json == null || StringsKt.isBlank(json)) {
            return CollectionsKt.emptyList();
        }
        try {
            JSONArray arr = new JSONArray(json);
            ArrayList result = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // Entries without a non-blank cn_name are dropped.
                String display = StringsKt.trim(item.optString("cn_name")).toString();
                if (StringsKt.isBlank(display)) {
                    continue;
                }
                ArrayList keywords = new ArrayList<>();
                JSONArray kwArr = item.optJSONArray("search_keywords");
                if (kwArr != null) {
                    for (int j = 0; j < kwArr.length(); j++) {
                        // Keywords are stored lowercase with Locale.ROOT so matching does not
                        // depend on device locale.
                        String kw = StringsKt.trim(kwArr.optString(j)).toString().toLowerCase(Locale.ROOT);
                        if (kw.length() > 0) {
                            keywords.add(kw);
                        }
                    }
                }
                // A tag with no usable keywords can never match, so it is skipped.
                if (!keywords.isEmpty()) {
                    result.add(new SearchTag(display, CollectionsKt.distinct(keywords)));
                }
            }
            Logger.d(TAG, "parse " + source + " size=" + result.size());
            return result;
        } catch (Exception e) {
            Logger.e(TAG, "parse " + source + " error: " + e.getMessage());
            return CollectionsKt.emptyList();
        }
    }

    private final String readAsset(Context context, String path) {
        String text;
        try {
            InputStream is = context.getAssets().open(path);
            Charset charset = Charsets.UTF_8;
            InputStreamReader reader = new InputStreamReader(is, charset);
            BufferedReader buffered = new BufferedReader(reader, 8192);
            try {
                text = TextStreamsKt.readText(buffered);
            } catch (Throwable t) {
                // Closes the reader while keeping the original throwable.
                CloseableKt.closeFinally(buffered, t);
                throw t;
            }
            CloseableKt.closeFinally(buffered, null);
            return text;
        } catch (Exception e) {
            Logger.e(TAG, "readAsset " + path + " error: " + e.getMessage());
            return null;
        }
    }

    private final String readLocalFile(Context context, String fileName) {
        try {
            File file = new File(context.getFilesDir(), "ai_search/" + fileName);
            // An empty file counts as absent so the asset fallback is used.
            if (!file.exists() || file.length() <= 0) {
                return null;
            }
            return FilesKt.readText(file, Charsets.UTF_8);
        } catch (Exception e) {
            Logger.e(TAG, "readLocal " + fileName + " error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Exceptions from building or enqueueing are logged and swallowed; refresh never throws.
     */
    private final void fetchRemote(Context context, String url, String fileName, Function0 onSuccess) {
        try {
            ApiClient.getInstance()
                    .newGetCall(url)
                    .enqueue(new AiSearchTagRepository$RefreshCallback(url, context, fileName, onSuccess));
        } catch (Exception e) {
            Logger.e(TAG, "refresh " + url + " exception: " + e.getMessage());
        }
    }

    private final boolean saveLocalFile(Context context, String fileName, String content) {
        try {
            File dir = new File(context.getFilesDir(), "ai_search");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            FilesKt.writeText(file, content, Charsets.UTF_8);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "saveLocal " + fileName + " error: " + e.getMessage());
            return false;
        }
    }

    private final List filterTags(List tags, String query) {
        // Blank queries return no results rather than every tag.
        String q = StringsKt.trim(query).toString().toLowerCase(Locale.ROOT);
        if (q.length() == 0 || tags.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        Iterable tagIterable = (Iterable) tags;
        ArrayList matched = new ArrayList();
        for (Object element : tagIterable) {
            SearchTag tag = (SearchTag) element;
            if (tag.matchesKeyword(q)) {
                matched.add(element);
            }
        }
        // Keeps the first tag for each display name in source order.
        HashSet seen = new HashSet();
        ArrayList result = new ArrayList();
        Iterator it = matched.iterator();
        while (it.hasNext()) {
            Object t = it.next();
            SearchTag tag = (SearchTag) t;
            if (seen.add(tag.getDisplay())) {
                result.add(t);
            }
        }
        // At most one tag is returned, e.g. two matches yield only the first.
        return CollectionsKt.take(result, 1);
    }

    /**
     * Static bridge so the callback class can reach the private save method.
     */
    public static final boolean writeLocalFile(AiSearchTagRepository aiSearchTagRepository, Context context, String fileName, String content) {
        return aiSearchTagRepository.saveLocalFile(context, fileName, content);
    }
}
