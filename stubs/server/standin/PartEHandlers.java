/*
 * Stand-in server handlers for web page translation in the browser (part E, api.md J1-J10, J19):
 * - the page script's calls that TranslateWebView's bridge forwards (sendPost): page/auth answers
 *   the user's remaining page translations (FREE_PAGES a day, less the page/translator calls of the
 *   run), page/translator translates the sentences sent (PartAHandlers.translateLine, to the target
 *   language of the body's trans_type or lang);
 * - favorites: add (page/favorite), state (page/favorite/search), remove (user/{uid}/unfav), kept
 *   for the run per user;
 * - (the per-site glossary info, page/dict/info, is PartAHandlers', with page/dict/update);
 * - AI search of fan-fiction tags: the fandom and freeform lists (CDN configs) and the search url
 *   built from the query (page/gen_search_url; words from SENSITIVE answer 425002).
 * Not part of the app: it is compiled with the tests.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PartEHandlers {
    private PartEHandlers() {
    }

    /** Pages a plain user may translate; each page/translator call uses one. */
    public static final int FREE_PAGES = 20;
    /** page/translator calls per user id, for the remaining count of page/auth. */
    public static final Map<String, Integer> translatedPages = Collections.synchronizedMap(new HashMap<>());
    /** Favorites per user id: url -> name. */
    public static final Map<String, Map<String, String>> favorites = Collections.synchronizedMap(new HashMap<>());
    /** Requests of the page script, in order, for tests that check what the bridge sent. */
    public static final List<JSONObject> pageCalls = Collections.synchronizedList(new ArrayList<>());

    /** Fandoms: Chinese name, search keywords. */
    private static final String[][] FANDOMS = {
            {"哈利·波特 - J. K. Rowling", "harry potter,hp,哈利波特"},
            {"漫威电影宇宙", "marvel cinematic universe,mcu,漫威"},
            {"神探夏洛克", "sherlock,bbc,夏洛克"},
            {"魔道祖师 - 墨香铜臭", "mo dao zu shi,mdzs,魔道祖师"},
    };
    /** Freeform tags: Chinese name, search keywords. */
    private static final String[][] FREEFORMS = {
            {"Fluff", "fluff,甜文"},
            {"Angst", "angst,虐"},
            {"Hurt/Comfort", "hurt/comfort,hc,治愈"},
            {"Alternate Universe", "alternate universe,au,平行宇宙"},
            {"Slow Burn", "slow burn,慢热"},
    };
    private static final String[] SENSITIVE = {"违禁", "illegal"};

    static void register() {
        StandInServer.route("/page/auth", PartEHandlers::pageAuth);
        StandInServer.route("/page/translator", PartEHandlers::pageTranslator);
        StandInServer.route("/page/favorite/search", PartEHandlers::favoriteSearch);
        StandInServer.route("/page/favorite", PartEHandlers::favoriteAdd);
        StandInServer.route("/user/([^/]+)/unfav", PartEHandlers::unfavorite);
        StandInServer.route("/fandom_list_config\\.json", req -> tags(FANDOMS));
        StandInServer.route("/freeforms_list_config\\.json", req -> tags(FREEFORMS));
        StandInServer.route("/page/gen_search_url", PartEHandlers::searchUrl);
    }

    private static String user(StandInServer.Request req) {
        String id = req.param("user_id");
        return id.isEmpty() ? "visitor" : id;
    }

    private static Object pageAuth(StandInServer.Request req) throws Exception {
        pageCalls.add(req.json().put("action", "page/auth"));
        int used = translatedPages.getOrDefault(user(req), 0);
        return new JSONObject().put("rc", "0")
                .put("premium_model_translate_remain", 0)
                .put("free_translate_remain", Math.max(0, FREE_PAGES - used))
                .put("point_remain", 0);
    }

    /** The sentences of the page (source: a string or an array) translated one by one. */
    private static Object pageTranslator(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        pageCalls.add(new JSONObject(body.toString()).put("action", "page/translator"));
        translatedPages.merge(user(req), 1, Integer::sum);
        String transType = body.optString("trans_type");
        JSONObject lang = body.optJSONObject("lang");
        String target = lang != null ? lang.optString("target_lang") : "";
        if (target.isEmpty() && transType.contains("2")) {
            target = transType.substring(transType.indexOf('2') + 1);
        }
        if (target.isEmpty() || "auto".equals(target)) {
            target = "zh";
        }
        String model = body.optString("model");
        String style = body.optString("style");
        Object source = body.opt("source");
        Object translated;
        if (source instanceof JSONArray) {
            JSONArray lines = (JSONArray) source;
            JSONArray out = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                out.put(PartAHandlers.translateLine(lines.optString(i), target, model, style));
            }
            translated = out;
        } else {
            translated = PartAHandlers.translateLine(source == null ? "" : String.valueOf(source), target, model, style);
        }
        return new JSONObject().put("rc", "0").put("target", translated);
    }

    private static Object favoriteAdd(StandInServer.Request req) throws Exception {
        String url = req.param("url");
        if (url.isEmpty()) {
            url = req.param("link");
        }
        favorites.computeIfAbsent(user(req), k -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(url, req.param("name"));
        return new JSONObject().put("rc", "0");
    }

    private static Object favoriteSearch(StandInServer.Request req) throws Exception {
        Map<String, String> mine = favorites.getOrDefault(user(req), Collections.emptyMap());
        String url = req.param("url");
        return new JSONObject().put("rc", "0").put("favorite", mine.containsKey(url) ? url : "null");
    }

    private static Object unfavorite(StandInServer.Request req) throws Exception {
        Map<String, String> mine = favorites.get(req.group(1));
        if (mine != null) {
            mine.remove(req.param("url"));
        }
        return new JSONObject().put("rc", "0");
    }

    private static JSONArray tags(String[][] list) throws Exception {
        JSONArray out = new JSONArray();
        for (String[] tag : list) {
            out.put(new JSONObject().put("cn_name", tag[0]).put("search_keywords", new JSONArray(tag[1].split(","))));
        }
        return out;
    }

    /** The site's work search for the words, or for the chosen fandom, tags, sort and language. */
    private static Object searchUrl(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        // the app sends the page's scheme and host
        String domain = body.optString("domain").replaceFirst("^https?://", "");
        if (domain.isEmpty()) {
            domain = "archiveofourown.org";
        }
        String text = body.optString("text");
        for (String word : SENSITIVE) {
            if (text.contains(word)) {
                return new JSONObject().put("error_code", 425002).put("message", "sensitive");
            }
        }
        // brackets percent-encoded, as a web address carries them
        StringBuilder url = new StringBuilder("https://").append(domain).append("/works/search?");
        if ("options".equals(body.optString("serch_type"))) {
            JSONObject opts = body.optJSONObject("options_search");
            opts = opts == null ? new JSONObject() : opts;
            url.append("work_search%5Bfandom_names%5D=").append(enc(opts.optString("fandom")));
            url.append("&work_search%5Bfreeform_names%5D=").append(enc(join(opts.optJSONArray("include_freeforms"))));
            url.append("&work_search%5Bexcluded_tag_names%5D=").append(enc(join(opts.optJSONArray("exclude_freeforms"))));
            url.append("&work_search%5Bsort_column%5D=").append(enc(opts.optString("sort")));
            url.append("&work_search%5Blanguage_id%5D=").append(enc(opts.optString("language")));
        } else {
            url.append("work_search%5Bquery%5D=").append(enc(text));
        }
        return new JSONObject().put("error_code", 0).put("data", new JSONObject().put("url", url.toString()));
    }

    private static String join(JSONArray a) {
        if (a == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            parts.add(a.optString(i));
        }
        return String.join(",", parts);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
