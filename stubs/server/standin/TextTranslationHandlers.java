/*
 * Stand-in server handlers for text translation and AI styles: the translator (a visible,
 * deterministic translation made from the text sent: each line prefixed with the target language,
 * and the model and style when given), Japanese furigana from a small reading table, input
 * suggestions from a small word list, the AI model list and style config, the user's translation
 * styles and shortcuts and the glossaries chosen for a page (kept in memory for the run, per
 * account), and the translation feedback records. The VIP-only model is refused to an account that
 * is not VIP (AccountHandlers.vipUsers); a single word the dictionary holds (DictionaryHandlers) is
 * answered as a dictionary entry (isdict "1"), which the app then looks up.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TextTranslationHandlers {
    private TextTranslationHandlers() {
    }

    /** The bodies of translation feedback the app sent (suggest/add, translate/review), in order. */
    public static final List<JSONObject> feedback = Collections.synchronizedList(new ArrayList<>());

    /** Styles and shortcuts by user id. */
    private static final Map<String, List<JSONObject>> prompts = new HashMap<>();
    private static final Map<String, List<JSONObject>> shortcuts = new HashMap<>();
    /** The dict_name chosen for a page, by user id and page url. */
    private static final Map<String, JSONObject> pageDicts = Collections.synchronizedMap(new HashMap<>());
    private static int nextId = 1;

    /** Readings for the furigana route, longest words first where they overlap. */
    private static final String[][] READINGS = {
            {"日本語", "にほんご"}, {"日本", "にほん"}, {"東京", "とうきょう"}, {"今日", "きょう"}, {"明日", "あした"},
            {"天気", "てんき"}, {"学生", "がくせい"}, {"先生", "せんせい"}, {"大学", "だいがく"}, {"時間", "じかん"},
            {"私", "わたし"}, {"人", "ひと"}, {"本", "ほん"}, {"水", "みず"}, {"山", "やま"}, {"川", "かわ"},
            {"語", "ご"}, {"食", "た"}, {"行", "い"}, {"見", "み"}, {"好", "す"}, {"猫", "ねこ"}, {"犬", "いぬ"},
    };

    /** Words offered as input suggestions, with their translation. */
    private static final String[][] WORDS = {
            {"hello", "你好"}, {"help", "帮助"}, {"helpful", "有帮助的"}, {"world", "世界"}, {"word", "单词"},
            {"work", "工作"}, {"translate", "翻译"}, {"translation", "翻译；译文"}, {"apple", "苹果"},
            {"application", "应用"}, {"good", "好的"}, {"good morning", "早上好"}, {"thank you", "谢谢"},
            {"你好", "hello"}, {"世界", "world"}, {"翻译", "translate"}, {"苹果", "apple"}, {"谢谢", "thank you"},
    };

    static void register() {
        StandInServer.route("/v1/translator", TextTranslationHandlers::translate);
        StandInServer.route("/make_furigana", TextTranslationHandlers::furigana);
        StandInServer.route("/auto_complete", TextTranslationHandlers::autoComplete);
        StandInServer.route("_transmodel_android_config_v2\\.json", req -> models());
        StandInServer.route("/translator_config", req -> new JSONObject().put("llm_translate_style", new JSONArray()
                .put(new JSONObject().put("name", "formal").put("name_zh", "正式"))
                .put(new JSONObject().put("name", "casual").put("name_zh", "口语"))
                .put(new JSONObject().put("name", "literary").put("name_zh", "文学"))));
        StandInServer.route("/translate_prompts/([^/]+)/update", TextTranslationHandlers::updatePrompt);
        StandInServer.route("/translate_prompts/([^/]+)/delete", req -> {
            remove(listOf(prompts, req), req.group(1));
            return new JSONObject();
        });
        StandInServer.route("/translate_prompts", TextTranslationHandlers::prompts);
        StandInServer.route("/translate_shortcuts/([^/]+)/delete", req -> {
            remove(listOf(shortcuts, req), req.group(1));
            return new JSONObject();
        });
        StandInServer.route("/translate_shortcuts", TextTranslationHandlers::shortcuts);
        StandInServer.route("/page/dict/update", req -> {
            pageDicts.put(user(req) + " " + req.param("url"), req.json().optJSONObject("dict_name"));
            return new JSONObject();
        });
        StandInServer.route("/page/dict/info", req -> {
            JSONObject chosen = pageDicts.get(user(req) + " " + req.param("url"));
            return new JSONObject().put("dict_name", chosen != null ? chosen
                    : new JSONObject().put("common_dict", new JSONArray()).put("custom_dict", new JSONArray()));
        });
        StandInServer.route("/user/suggest/add", req -> record(req, new JSONObject().put("rc", 0)));
        StandInServer.route("/page/translate/review", req -> record(req, new JSONObject().put("error_code", 0).put("message", "")));
    }

    /** The user of a request: the signed-in account of its token, else the user id it sends. */
    private static String user(StandInServer.Request req) {
        String id = AccountHandlers.signedInUser(req);
        return id != null ? id : req.param("user_id");
    }

    private static synchronized List<JSONObject> listOf(Map<String, List<JSONObject>> lists, StandInServer.Request req) {
        return lists.computeIfAbsent(user(req), k -> new ArrayList<>());
    }

    private static Object record(StandInServer.Request req, JSONObject answer) throws Exception {
        // kept with the account of the request's token (a visitor's has none): the history handlers list them
        // as that account's saved translations
        feedback.add(req.json().putOpt("account", AccountHandlers.signedInUser(req)));
        return answer;
    }

    /** Han characters and no kana: text with kana (Hiragana, Katakana) is Japanese. */
    private static boolean hasChinese(String text) {
        return text.matches("(?s).*[\\u4e00-\\u9fa5].*") && !hasKana(text);
    }

    private static boolean hasKana(String text) {
        return text.matches("(?s).*[\\u3040-\\u30ff].*");
    }

    /** The translation of one line: the line with the target language (and model, style) in front. */
    static String translateLine(String line, String target, String model, String style) {
        StringBuilder mark = new StringBuilder(target);
        if (!model.isEmpty()) mark.append(' ').append(model);
        if (!style.isEmpty()) mark.append(' ').append(style);
        return "[" + mark + "] " + line;
    }

    private static Object translate(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        Object source = body.opt("source");
        String all = source instanceof JSONArray ? ((JSONArray) source).join("\n") : String.valueOf(source == null ? "" : source);
        JSONObject lang = body.optJSONObject("lang");
        String sourceLang = lang != null ? lang.optString("source_lang") : "";
        String targetLang = lang != null ? lang.optString("target_lang") : "";
        String transType = body.optString("trans_type");
        if (lang == null && transType.contains("2")) {
            sourceLang = transType.substring(0, transType.indexOf('2'));
            targetLang = transType.substring(transType.indexOf('2') + 1);
        }
        if (lang != null && "mix".equals(lang.optString("mode")) && !sourceLang.isEmpty() && !"auto".equals(sourceLang)) {
            // Either side of the pair may be typed: Chinese text (Han, no kana) is the pair's "zh"
            // side, other text its non-Chinese side; the translation goes to the other side. With an
            // auto source the text's own language is the source (below) and the pair's target the target.
            String first = sourceLang;
            String second = targetLang;
            sourceLang = hasChinese(all) ? "zh" : (!"zh".equals(first) ? first : second);
            targetLang = sourceLang.equals(first) ? second : first;
        }
        if (sourceLang.isEmpty() || "auto".equals(sourceLang)) {
            sourceLang = hasKana(all) ? "ja" : hasChinese(all) ? "zh" : "en";
        }
        if (targetLang.isEmpty() || "auto".equals(targetLang) || targetLang.equals(sourceLang)) {
            targetLang = "zh".equals(sourceLang) ? "en" : "zh";
        }
        String model = body.optString("model");
        String style = body.optString("style");
        if ("model_llm:pro".equals(model) && !AccountHandlers.vipUsers.contains(user(req))) {
            return new JSONObject().put("rc", 110).put("target", "Unsupported model llm");
        }
        Object target;
        if (source instanceof JSONArray) {
            JSONArray lines = (JSONArray) source;
            JSONArray out = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                out.put(translateLine(lines.optString(i), targetLang, model, style));
            }
            target = out;
        } else {
            target = translateLine(all, targetLang, model, style);
        }
        boolean isDict = !(source instanceof JSONArray) && DictionaryHandlers.hasEntry(all);
        return new JSONObject().put("rc", 0).put("target", target).put("isdict", isDict ? "1" : "0")
                .put("lang", new JSONObject().put("source_lang", sourceLang).put("target_lang", targetLang));
    }

    private static Object furigana(StandInServer.Request req) throws Exception {
        String text = req.param("text");
        JSONArray target = new JSONArray();
        int i = 0;
        while (i < text.length()) {
            String[] hit = null;
            for (String[] reading : READINGS) {
                if (text.startsWith(reading[0], i) && (hit == null || reading[0].length() > hit[0].length())) {
                    hit = reading;
                }
            }
            if (hit == null) {
                i++;
                continue;
            }
            target.put(new JSONObject().put("original", hit[0]).put("text", hit[1])
                    .put("range_start", i).put("range_end", i + hit[0].length()));
            i += hit[0].length();
        }
        return new JSONObject().put("rc", 0).put("target", target);
    }

    private static Object autoComplete(StandInServer.Request req) throws Exception {
        String prefix = req.param("prefix").trim();
        int count = req.json().optInt("count", 5);
        JSONArray results = new JSONArray();
        if (prefix.matches("(?i)(https?://)?[\\w-]+(\\.[\\w-]+)+(/\\S*)?")) {
            String url = prefix.matches("(?i)https?://.*") ? prefix : "https://" + prefix;
            results.put(new JSONObject().put("url", url).put("title", prefix));
            return new JSONObject().put("rc", 0).put("type", "link").put("results", results);
        }
        for (String[] word : WORDS) {
            if (!prefix.isEmpty() && word[0].toLowerCase().startsWith(prefix.toLowerCase()) && results.length() < count) {
                results.put(new JSONObject().put("src", word[0]).put("tgt", word[1]));
            }
        }
        return new JSONObject().put("rc", 0).put("type", "word").put("results", results);
    }

    private static JSONArray models() throws Exception {
        JSONArray scenes = StandInServer.array("text", "web");
        return new JSONArray()
                .put(new JSONObject().put("name", "通用翻译").put("name_en", "General").put("value", "model_multi:v4")
                        .put("model_icon", modelIcon("model_multi:v4")).put("lock_icon", modelIcon("lock_model_multi:v4"))
                        .put("default", 1).put("glossary_enable", 1).put("style_enable", 0)
                        .put("support_scene", scenes).put("strict_vip_scene", new JSONArray()))
                .put(new JSONObject().put("name", "大模型翻译").put("name_en", "LLM").put("value", "model_llm:v1")
                        .put("model_icon", modelIcon("model_llm:v1")).put("lock_icon", modelIcon("lock_model_llm:v1"))
                        .put("glossary_enable", 1).put("style_enable", 1)
                        .put("support_scene", scenes).put("strict_vip_scene", new JSONArray()))
                .put(new JSONObject().put("name", "高级大模型").put("name_en", "Premium LLM").put("value", "model_llm:pro")
                        .put("model_icon", modelIcon("model_llm:pro")).put("lock_icon", modelIcon("lock_model_llm:pro"))
                        .put("glossary_enable", 1).put("style_enable", 1).put("quota_limit_enable", 1)
                        .put("support_scene", scenes).put("strict_vip_scene", StandInServer.array("text", "web")));
    }

    /** The model's icon (and, named "lock_" and the value, its lock icon): the stand-in's plain picture named after it (one colour a name). */
    private static String modelIcon(String value) {
        return StandInServer.baseUrl() + "/opevent/" + value.replaceAll("\\W", "") + ".png";
    }

    private static synchronized Object prompts(StandInServer.Request req) throws Exception {
        if ("GET".equals(req.method)) {
            JSONArray list = new JSONArray();
            if ("true".equals(req.query.get("default_only"))) {
                list.put(prompt("official-formal", "正式", "🎩", "Translate in a formal tone.", ""));
                list.put(prompt("official-casual", "口语", "💬", "Translate in a casual tone.", ""));
                return new JSONObject().put("rc", 0).put("data", list);
            }
            for (JSONObject p : listOf(prompts, req)) {
                list.put(p);
            }
            return new JSONObject().put("rc", 0).put("data", list);
        }
        JSONObject body = req.json();
        JSONObject p = prompt("style-" + nextId++, body.optString("name"), body.optString("emoji"),
                body.optString("system_prompt"), user(req));
        listOf(prompts, req).add(p);
        return p;
    }

    private static JSONObject prompt(String id, String name, String emoji, String systemPrompt, String userId) throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        return new JSONObject().put("_id", id).put("name", name).put("emoji", emoji).put("system_prompt", systemPrompt)
                .put("type", "style").put("user_id", userId).put("created_at", now).put("updated_at", now);
    }

    private static synchronized Object updatePrompt(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        for (JSONObject p : listOf(prompts, req)) {
            if (p.optString("_id").equals(req.group(1))) {
                for (String key : new String[]{"name", "emoji", "system_prompt"}) {
                    if (body.has(key)) p.put(key, body.optString(key));
                }
                p.put("updated_at", (int) (System.currentTimeMillis() / 1000));
                return p;
            }
        }
        return StandInServer.Response.status(404, new JSONObject().put("error_code", "404").put("message", "no such style"));
    }

    private static synchronized Object shortcuts(StandInServer.Request req) throws Exception {
        if ("GET".equals(req.method)) {
            JSONArray list = new JSONArray();
            for (JSONObject s : listOf(shortcuts, req)) {
                list.put(s);
            }
            return new JSONObject().put("rc", 0).put("data", list);
        }
        JSONObject body = req.json();
        int now = (int) (System.currentTimeMillis() / 1000);
        JSONObject s = new JSONObject().put("_id", "shortcut-" + nextId++).put("name", body.optString("name"))
                .put("model", body.optString("model")).put("translate_prompt_id", body.optString("translate_prompt_id"))
                .put("dict_name", body.optJSONObject("dict_name") != null ? body.optJSONObject("dict_name") : new JSONObject())
                .put("is_valid", true).put("is_usable", true).put("is_usable_in_page", true)
                .put("created_at", now).put("updated_at", now);
        listOf(shortcuts, req).add(s);
        return s;
    }

    private static synchronized void remove(List<JSONObject> list, String id) {
        list.removeIf(o -> o.optString("_id").equals(id));
    }
}
