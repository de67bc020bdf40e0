/*
 * Stand-in server handlers for the web home's reading history, the favourites and the saved
 * translations:
 * - reading history: the pages whose translation the page script asked for (its page/auth calls,
 *   kept by WebPageHandlers.pageCalls), newest first, less what the user deleted; list, delete one,
 *   delete all, keyword search;
 * - favourites: the pages favourited (WebPageHandlers.favorites: address and name) with the folder and
 *   time kept here; add (before the web page handlers' route, writing both), list per folder, update; folders:
 *   list, add, rename, delete;
 * - saved translations: the sentences of the translation reviews the page sent
 *   (TextTranslationHandlers.feedback), each listed to the account whose token sent it, less what that
 *   account deleted; list, delete.
 * Not part of the app: it is compiled with the tests.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HistoryHandlers {
    private HistoryHandlers() {
    }

    /** Reading history per user, newest last; filled from the page/auth calls. */
    private static final Map<String, List<JSONObject>> history = new HashMap<>();
    private static int pageCallsSeen;
    /** Folders per user: id to name. The default folder ("") is not stored. */
    private static final Map<String, Map<String, String>> folders = new HashMap<>();
    /** Favourite details per user and address: id, folder, time. */
    private static final Map<String, Map<String, JSONObject>> favouriteDetails = new HashMap<>();
    /** Saved translations each account deleted, by id. */
    private static final Map<String, Set<String>> deletedSentences = new HashMap<>();
    private static int nextId = 1;

    static void register() {
        StandInServer.route("/user/([^/]+)/page", HistoryHandlers::historyList);
        StandInServer.route("/user/([^/]+)/page/delete", HistoryHandlers::historyDelete);
        StandInServer.route("/user/([^/]+)/page/delete/all", HistoryHandlers::historyDeleteAll);
        StandInServer.route("/search_page_history/search", HistoryHandlers::historySearch);
        StandInServer.route("/page/favorite", HistoryHandlers::favouriteAdd);
        StandInServer.route("/user/([^/]+)/favorite", HistoryHandlers::favouriteList);
        StandInServer.route("/user/([^/]+)/favorite/([^/]+)/update", HistoryHandlers::favouriteUpdate);
        StandInServer.route("/page/favorite/category/list", HistoryHandlers::folderList);
        StandInServer.route("/page/favorite/category/add", HistoryHandlers::folderAdd);
        StandInServer.route("/page/favorite/category/update", HistoryHandlers::folderRename);
        StandInServer.route("/page/favorite/category/delete", HistoryHandlers::folderDelete);
        StandInServer.route("/user/([^/]+)/sentence", HistoryHandlers::sentenceList);
        StandInServer.route("/user/([^/]+)/sentence/delete", HistoryHandlers::sentenceDelete);
    }

    private static synchronized String newId(String prefix) {
        return prefix + nextId++;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int intParam(StandInServer.Request req, String key, int fallback) {
        try {
            return Integer.parseInt(req.param(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** One page of a list: page counts from 1. */
    private static JSONArray page(List<JSONObject> items, int page, int size) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, (page - 1) * size); i < items.size() && i < page * size; i++) {
            out.put(items.get(i));
        }
        return out;
    }

    // ---- reading history ----

    /** The user's history, newest first, after taking in the page/auth calls made since the last look. */
    private static synchronized List<JSONObject> historyOf(String user) throws Exception {
        List<JSONObject> calls;
        synchronized (WebPageHandlers.pageCalls) {
            calls = new ArrayList<>(WebPageHandlers.pageCalls);
        }
        for (; pageCallsSeen < calls.size(); pageCallsSeen++) {
            JSONObject call = calls.get(pageCallsSeen);
            String url = call.optString("url", call.optString("link"));
            if (!"page/auth".equals(call.optString("action")) || url.isEmpty()) {
                continue;
            }
            String title = call.optString("title", url);
            history.computeIfAbsent(call.optString("user_id"), k -> new ArrayList<>()).add(new JSONObject()
                    .put("id", newId("h"))
                    .put("link", url)
                    .put("title", new JSONObject().put("source", title).put("zh", title))
                    .put("read_at", now())
                    .put("content_type", "w"));
        }
        List<JSONObject> newestFirst = new ArrayList<>(history.getOrDefault(user, Collections.emptyList()));
        Collections.reverse(newestFirst);
        return newestFirst;
    }

    private static Object historyList(StandInServer.Request req) throws Exception {
        List<JSONObject> items = historyOf(req.group(1));
        if ("true".equals(req.param("distinct"))) {
            Map<String, JSONObject> byLink = new LinkedHashMap<>();
            for (JSONObject item : items) {
                byLink.putIfAbsent(item.getString("link"), item);
            }
            items = new ArrayList<>(byLink.values());
        }
        return new JSONObject().put("rc", 0)
                .put("data", page(items, intParam(req, "page", 1), intParam(req, "page_size", 15)));
    }

    private static synchronized Object historyDelete(StandInServer.Request req) throws Exception {
        String id = req.param("history_id");
        List<JSONObject> items = history.getOrDefault(req.group(1), Collections.emptyList());
        items.removeIf(item -> id.equals(item.optString("id")));
        return new JSONObject().put("rc", 0);
    }

    private static synchronized Object historyDeleteAll(StandInServer.Request req) throws Exception {
        historyOf(req.group(1));
        history.remove(req.group(1));
        return new JSONObject().put("rc", 0);
    }

    /** Pages of the history whose title or address holds the keyword (20 a page). */
    private static Object historySearch(StandInServer.Request req) throws Exception {
        String keyword = req.param("keyword").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : historyOf(req.param("user_id"))) {
            String title = item.getJSONObject("title").optString("source");
            if (title.toLowerCase().contains(keyword) || item.getString("link").toLowerCase().contains(keyword)) {
                found.add(new JSONObject()
                        .put("link", item.getString("link"))
                        .put("created_at", item.getLong("read_at"))
                        .put("orig", title)
                        .put("title_chinese", title));
            }
        }
        return new JSONObject().put("data", page(found, intParam(req, "page", 1), 20)).put("total", found.size());
    }

    // ---- favourites ----

    private static String user(StandInServer.Request req) {
        String id = req.param("user_id");
        return id.isEmpty() ? "visitor" : id;
    }

    private static synchronized JSONObject detailsOf(String user, String url) throws Exception {
        Map<String, JSONObject> mine = favouriteDetails.computeIfAbsent(user, k -> new LinkedHashMap<>());
        JSONObject details = mine.get(url);
        if (details == null) {
            details = new JSONObject().put("id", newId("f")).put("category_id", "").put("created_at", now());
            mine.put(url, details);
        }
        return details;
    }

    /** A page favourited into a folder: kept in the web page handlers' list (address, name) and here (folder, time). */
    private static Object favouriteAdd(StandInServer.Request req) throws Exception {
        String url = req.param("url").isEmpty() ? req.param("link") : req.param("url");
        String user = user(req);
        WebPageHandlers.favorites.computeIfAbsent(user, k -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(url, req.param("name"));
        detailsOf(user, url).put("category_id", req.param("category_id")).put("created_at", now());
        return new JSONObject().put("rc", "0");
    }

    /** The favourites of one folder (category_id, "" for the default one), newest first, 20 a page. */
    private static Object favouriteList(StandInServer.Request req) throws Exception {
        String user = req.group(1);
        String folder = req.param("category_id");
        Map<String, String> pages = new LinkedHashMap<>(WebPageHandlers.favorites.getOrDefault(user, Collections.emptyMap()));
        List<JSONObject> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : pages.entrySet()) {
            JSONObject details = detailsOf(user, entry.getKey());
            if (folder.equals(details.optString("category_id"))) {
                items.add(0, new JSONObject()
                        .put("id", details.getString("id"))
                        .put("link", entry.getKey())
                        .put("name", entry.getValue())
                        .put("category_id", folder)
                        .put("content_type", "w")
                        .put("created_at", details.getLong("created_at")));
            }
        }
        String after = req.param("fav_offset_id");
        if (!after.isEmpty()) {
            int from = 0;
            for (int i = 0; i < items.size(); i++) {
                if (after.equals(items.get(i).getString("id"))) {
                    from = i + 1;
                }
            }
            items = items.subList(from, items.size());
        }
        return new JSONObject().put("rc", 0).put("favorite", page(items, 1, intParam(req, "page_size", 20)));
    }

    /** A favourite renamed, readdressed or moved to another folder. */
    private static synchronized Object favouriteUpdate(StandInServer.Request req) throws Exception {
        String user = req.group(1);
        String id = req.group(2);
        Map<String, String> pages = WebPageHandlers.favorites.getOrDefault(user, Collections.emptyMap());
        Map<String, JSONObject> details = favouriteDetails.getOrDefault(user, Collections.emptyMap());
        for (Map.Entry<String, JSONObject> entry : new ArrayList<>(details.entrySet())) {
            if (id.equals(entry.getValue().optString("id"))) {
                String link = req.param("link").isEmpty() ? entry.getKey() : req.param("link");
                pages.remove(entry.getKey());
                pages.put(link, req.param("name"));
                details.remove(entry.getKey());
                details.put(link, entry.getValue().put("category_id", req.param("category_id")));
                return new JSONObject().put("rc", 0);
            }
        }
        return StandInServer.Response.status(404, new JSONObject().put("error_code", "404").put("message", "no favourite " + id));
    }

    private static synchronized Object folderList(StandInServer.Request req) throws Exception {
        JSONArray list = new JSONArray().put(new JSONObject().put("category_id", "").put("category_name", "默认收藏夹"));
        for (Map.Entry<String, String> folder : folders.getOrDefault(user(req), Collections.emptyMap()).entrySet()) {
            list.put(new JSONObject().put("category_id", folder.getKey()).put("category_name", folder.getValue()));
        }
        return new JSONObject().put("rc", 0).put("fav_category_list", list);
    }

    private static synchronized Object folderAdd(StandInServer.Request req) throws Exception {
        String id = newId("c");
        folders.computeIfAbsent(user(req), k -> new LinkedHashMap<>()).put(id, req.param("category_name"));
        return new JSONObject().put("rc", 0).put("category_id", id);
    }

    private static synchronized Object folderRename(StandInServer.Request req) throws Exception {
        folders.computeIfAbsent(user(req), k -> new LinkedHashMap<>()).replace(req.param("category_id"), req.param("category_name"));
        return new JSONObject().put("rc", 0);
    }

    /** A folder and the favourites in it deleted. */
    private static synchronized Object folderDelete(StandInServer.Request req) throws Exception {
        String user = user(req);
        String id = req.param("category_id");
        folders.getOrDefault(user, new HashMap<>()).remove(id);
        Map<String, String> pages = WebPageHandlers.favorites.getOrDefault(user, Collections.emptyMap());
        for (Map.Entry<String, JSONObject> entry : new ArrayList<>(favouriteDetails.getOrDefault(user, Collections.emptyMap()).entrySet())) {
            if (id.equals(entry.getValue().optString("category_id"))) {
                pages.remove(entry.getKey());
                favouriteDetails.get(user).remove(entry.getKey());
            }
        }
        return new JSONObject().put("rc", 0);
    }

    // ---- saved translations ----

    /** The reviewed sentences of the signed-in account's pages, newest first, 15 a page. */
    private static synchronized Object sentenceList(StandInServer.Request req) throws Exception {
        String user = AccountHandlers.signedInUser(req);
        Set<String> deleted = deletedSentences.getOrDefault(user, Collections.emptySet());
        List<JSONObject> reviews;
        synchronized (TextTranslationHandlers.feedback) {
            reviews = new ArrayList<>(TextTranslationHandlers.feedback);
        }
        List<JSONObject> items = new ArrayList<>();
        for (int r = 0; r < reviews.size(); r++) {
            JSONObject review = reviews.get(r);
            JSONArray selections = review.optJSONArray("selections");
            if (selections == null || user == null || !user.equals(review.optString("account"))) {
                continue;
            }
            for (int s = 0; s < selections.length(); s++) {
                JSONObject selection = selections.getJSONObject(s);
                String id = "s" + r + "_" + s;
                if (deleted.contains(id)) {
                    continue;
                }
                String url = review.optString("url");
                items.add(0, new JSONObject()
                        .put("id", id)
                        .put("page_id", review.optString("page_id"))
                        .put("source", selection.optString("source"))
                        .put("content", selection.optString("target"))
                        .put("title", url)
                        .put("link", url)
                        .put("is_best", rated(review))
                        .put("updated_at", now())
                        .put("rate", new JSONObject().put("LIKE", rated(review) ? 1 : 0)));
            }
        }
        return new JSONObject().put("rc", 0).put("sentence", page(items, intParam(req, "page", 1), 15));
    }

    /** Whether the review marked the translation fully right (evaluation holds option 1). */
    private static boolean rated(JSONObject review) {
        JSONArray evaluation = review.optJSONArray("evaluation");
        for (int i = 0; evaluation != null && i < evaluation.length(); i++) {
            if (evaluation.optInt(i) == 1) {
                return true;
            }
        }
        return review.optInt("evaluation") == 1;
    }

    private static synchronized Object sentenceDelete(StandInServer.Request req) throws Exception {
        String user = AccountHandlers.signedInUser(req);
        if (user != null) {
            deletedSentences.computeIfAbsent(user, k -> new HashSet<>()).add(req.param("sentence_id"));
        }
        return new JSONObject().put("rc", 0);
    }
}
