/*
 * Stand-in server handlers for web page translation in the browser:
 * - the page script's calls that TranslateWebView's bridge forwards (sendPost): page/auth answers
 *   what the user may still translate: a signed-in account's (by its token) free and premium page
 *   translations and points, kept by AccountHandlers; a visitor's pages per device id (FREE_PAGES,
 *   less the page/translator calls of the run from that device); page/translator translates the
 *   sentences sent (TextTranslationHandlers.translateLine, to the target language of the body's trans_type
 *   or lang) and uses one page of that allowance; with none left it refuses (rc "-1");
 * - pictures of a page (page/image/translator, page/comic/translator): the picture uploaded through
 *   the comic upload routes is read as OcrHandlers reads a photo (its text strip); one with text
 *   uses one of the account's comic translations and its translated picture (the picture inverted,
 *   as the OCR handlers make it) is served here and kept for page/comic/cache by address and language;
 * - the share card of a page (page/share): its title (from the page's page/auth calls, else the
 *   browser's title sent), address and icon;
 * - the AO3 mirror hosts (ao3/host_list and the CDN's ao3_host_config.json);
 * - favorites: add (page/favorite), state (page/favorite/search), remove (user/{uid}/unfav), kept
 *   for the run per user;
 * - (the per-site glossary info, page/dict/info, is TextTranslationHandlers', with page/dict/update);
 * - AI search of fan-fiction tags: the fandom and freeform lists (CDN configs) and the search url
 *   built from the query (page/gen_search_url; words from SENSITIVE answer 425002).
 * Not part of the app: it is compiled with the tests.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class WebPageHandlers {
    private WebPageHandlers() {
    }

    /** Pages a visitor may translate on one device; each page/translator call uses one. */
    public static final int FREE_PAGES = 20;
    /** A visitor's page/translator calls per device id, for the remaining count of page/auth. */
    public static final Map<String, Integer> translatedPages = Collections.synchronizedMap(new HashMap<>());
    /** Translated pictures of pages, by their number in the address served. */
    private static final List<byte[]> pictures = Collections.synchronizedList(new ArrayList<>());
    /** Translated picture addresses by original address and language ("url|trans_type"). */
    private static final Map<String, String> pictureCache = Collections.synchronizedMap(new HashMap<>());
    /** The AO3 site and its mirror hosts. */
    private static final String[] AO3_HOSTS = {"archiveofourown.org", "ao3.org", "archiveofourown.gay", "archive.transformativeworks.org"};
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
        StandInServer.route("/page/auth", WebPageHandlers::pageAuth);
        StandInServer.route("/page/translator", WebPageHandlers::pageTranslator);
        StandInServer.route("/page/favorite/search", WebPageHandlers::favoriteSearch);
        StandInServer.route("/page/favorite", WebPageHandlers::favoriteAdd);
        StandInServer.route("/user/([^/]+)/unfav", WebPageHandlers::unfavorite);
        StandInServer.route("/fandom_list_config\\.json", req -> tags(FANDOMS));
        StandInServer.route("/freeforms_list_config\\.json", req -> tags(FREEFORMS));
        StandInServer.route("/page/gen_search_url", WebPageHandlers::searchUrl);
        StandInServer.route("/page/(image|comic)/translator", WebPageHandlers::pictureTranslate);
        StandInServer.route("/page/comic/cache", req -> new JSONObject().put("rc", 0).put("ocr_image_url", req.param("ocr_image_url"))
                .put("result_image_url", pictureCache.getOrDefault(req.param("ocr_image_url") + "|" + req.param("trans_type"), "")));
        StandInServer.route("/page/picture/(\\d+)\\.jpg", req -> new StandInServer.Response(200, "image/jpeg",
                pictures.get(Integer.parseInt(req.group(1)))));
        StandInServer.route("/page/share", WebPageHandlers::share);
        StandInServer.route("/ao3/host_list", req -> new JSONObject().put("dataList", new JSONArray(AO3_HOSTS)));
        StandInServer.route("/ao3_host_config\\.json", req -> new JSONObject().put("dataList", new JSONArray(AO3_HOSTS)));
    }

    private static String user(StandInServer.Request req) {
        String id = req.param("user_id");
        return id.isEmpty() ? "visitor" : id;
    }

    /** A visitor's device (the page script sends the bridge's device_id). */
    private static String device(StandInServer.Request req) {
        return "device:" + req.param("device_id");
    }

    private static Object pageAuth(StandInServer.Request req) throws Exception {
        pageCalls.add(req.json().put("action", "page/auth"));
        String account = AccountHandlers.signedInUser(req);
        if (account != null) {
            return new JSONObject().put("rc", "0")
                    .put("premium_model_translate_remain", AccountHandlers.quota(account, "premium_model_translate_remain"))
                    .put("free_translate_remain", AccountHandlers.quota(account, "free_translate_remain"))
                    .put("point_remain", AccountHandlers.points(account));
        }
        int used = translatedPages.getOrDefault(device(req), 0);
        return new JSONObject().put("rc", "0")
                .put("premium_model_translate_remain", 0)
                .put("free_translate_remain", Math.max(0, FREE_PAGES - used))
                .put("point_remain", 0);
    }

    /** The sentences of the page (source: a string or an array) translated one by one. */
    private static Object pageTranslator(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        pageCalls.add(new JSONObject(body.toString()).put("action", "page/translator"));
        String account = AccountHandlers.signedInUser(req);
        boolean allowed;
        if (account != null) {
            allowed = AccountHandlers.useQuota(account, "free_translate_remain", 1);
        } else {
            synchronized (translatedPages) {
                allowed = translatedPages.getOrDefault(device(req), 0) < FREE_PAGES;
                if (allowed) {
                    translatedPages.merge(device(req), 1, Integer::sum);
                }
            }
        }
        if (!allowed) {
            // no pages left (page/auth answers 0): refused as the bridge reads a failure, a non-"0" rc
            return new JSONObject().put("rc", "-1").put("error_code", "-1").put("message", "no pages left");
        }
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
                out.put(TextTranslationHandlers.translateLine(lines.optString(i), target, model, style));
            }
            translated = out;
        } else {
            translated = TextTranslationHandlers.translateLine(source == null ? "" : String.valueOf(source), target, model, style);
        }
        return new JSONObject().put("rc", "0").put("target", translated);
    }

    /**
     * A picture of the page, uploaded through the comic upload routes, translated: read as the photo OCR
     * reads it; its translated picture is served from here and kept for the cache.
     */
    private static Object pictureTranslate(StandInServer.Request req) throws Exception {
        String account = AccountHandlers.signedInUser(req);
        if (account == null) {
            return StandInServer.Response.status(401, new JSONObject().put("rc", 1).put("message", "login"));
        }
        List<byte[]> uploaded;
        synchronized (OcrHandlers.class) {
            uploaded = OcrHandlers.uploads.get(req.param("upload_id"));
        }
        BufferedImage picture = uploaded == null || uploaded.isEmpty() ? null : ImageIO.read(new ByteArrayInputStream(uploaded.get(0)));
        if (picture == null || OcrHandlers.readStrip(picture).trim().isEmpty()) {
            return StandInServer.Response.status(422, new JSONObject().put("rc", 2).put("message", "no text"));
        }
        if (!AccountHandlers.useQuota(account, "total_comic_translate_remain", 1)) {
            return StandInServer.Response.status(403, new JSONObject().put("rc", 1).put("message", "no comic translations left"));
        }
        String url;
        synchronized (pictures) {
            pictures.add(OcrHandlers.inverted(picture));
            url = StandInServer.baseUrl() + "/page/picture/" + (pictures.size() - 1) + ".jpg";
        }
        pictureCache.put(req.param("ocr_image_url") + "|" + req.param("trans_type"), url);
        return new JSONObject().put("rc", 0).put("ocr_image_url", req.param("ocr_image_url")).put("result_image_url", url);
    }

    /** The share card of the page: the title its script reported, else the browser's; its address and icon. */
    private static Object share(StandInServer.Request req) throws Exception {
        String url = req.param("url");
        String title = req.param("browser_id");
        synchronized (pageCalls) {
            for (JSONObject call : pageCalls) {
                if (url.equals(call.optString("url")) && !call.optString("title").isEmpty()) {
                    title = call.optString("title");
                }
            }
        }
        URI address = URI.create(url);
        if (title.isEmpty()) {
            title = address.getHost() == null ? url : address.getHost();
        }
        return new JSONObject().put("rc", "0").put("share", new JSONObject().put("title", title).put("description", url)
                .put("share_url", url).put("icon_url", address.getScheme() + "://" + address.getRawAuthority() + "/favicon.ico"));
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
