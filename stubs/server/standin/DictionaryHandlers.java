/*
 * Stand-in server handlers for the dictionary, the wordbook and the glossaries:
 * - the word lookup ({base}/dict, {ver}/dict) answers from the small dictionary shipped beside
 *   this file (dictionary.json); a word not in it gets the "no result" answer (rc 1);
 * - the wordbook ({base}/new_words/...) keeps, per user, the words and sentences the app saved,
 *   with their notes; a word's record carries its dictionary entry;
 * - the glossaries ({base}/v1/user/{uid}/dict/...) keep, per user, the glossaries and entries the
 *   app added, share codes, import by code, renames and the fuzzy searches;
 * - the AI glossary ({base}/v1/glossary/ai_generate...) makes its terms from the text sent (runs
 *   of capitalised words), says "processing" on the first status poll and "success" with the terms
 *   after, and saves them into the named glossary.
 * Everything lives in memory for the run. Not part of the app: it is compiled with the tests.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DictionaryHandlers {
    private DictionaryHandlers() {
    }

    /** The dictionary entries, by lower-case entry. */
    private static final Map<String, JSONObject> DICTIONARY = new LinkedHashMap<>();
    /** Wordbook records by user id, newest last. */
    public static final Map<String, List<JSONObject>> wordbook = new LinkedHashMap<>();
    /** Glossaries by user id; each holds its entries under "words" (not sent in lists). */
    public static final Map<String, List<JSONObject>> glossaries = new LinkedHashMap<>();
    private static final Map<String, JSONObject> shareCodes = new LinkedHashMap<>();
    private static final Map<String, JSONObject> generations = new LinkedHashMap<>();
    private static int nextId = 1;

    private static final Set<String> NOT_TERMS = Set.of("The", "A", "An", "And", "But", "In", "On", "At", "To", "Of",
            "It", "He", "She", "They", "We", "I", "You", "This", "That", "There", "Then", "When", "His", "Her", "Their");

    static void register() {
        loadDictionary();
        StandInServer.route("/dict", DictionaryHandlers::lookup);
        StandInServer.route("/new_words/add", DictionaryHandlers::addWord);
        StandInServer.route("/new_words/list", DictionaryHandlers::listWords);
        StandInServer.route("/new_words/is_exists", DictionaryHandlers::wordExists);
        StandInServer.route("/new_words/delete", DictionaryHandlers::deleteWord);
        StandInServer.route("/new_words/detail", DictionaryHandlers::wordDetail);
        StandInServer.route("/new_words/note/update", req -> setNote(req, req.param("note")));
        StandInServer.route("/new_words/note/delete", req -> setNote(req, ""));
        StandInServer.route("/user/dict/share_code/search", DictionaryHandlers::searchShareCode);
        StandInServer.route("/user/dict/share_code/import", DictionaryHandlers::importShareCode);
        StandInServer.route("/user/([^/]+)/dict/all", req -> listGlossaries(req.group(1)));
        StandInServer.route("/dictall", req -> listGlossaries(req.param("user_id")));
        StandInServer.route("/user/([^/]+)/dict/add", DictionaryHandlers::addGlossary);
        StandInServer.route("/user/([^/]+)/dict/add_word", DictionaryHandlers::addEntries);
        StandInServer.route("/user/([^/]+)/dict/delete_word", DictionaryHandlers::deleteEntries);
        StandInServer.route("/user/([^/]+)/dict/delete", DictionaryHandlers::deleteGlossary);
        StandInServer.route("/user/([^/]+)/dict/word_list", DictionaryHandlers::listEntries);
        StandInServer.route("/user/([^/]+)/dict/share_code/generate", DictionaryHandlers::generateShareCode);
        StandInServer.route("/user/([^/]+)/dict/update", DictionaryHandlers::renameGlossary);
        StandInServer.route("/glossary/word/fuzzy_search", DictionaryHandlers::searchEntries);
        StandInServer.route("/glossary/fuzzy_search", DictionaryHandlers::searchGlossaries);
        StandInServer.route("/glossary/ai_generate/status", DictionaryHandlers::generateStatus);
        StandInServer.route("/glossary/ai_generate/save", DictionaryHandlers::saveGenerated);
        StandInServer.route("/glossary/ai_generate", DictionaryHandlers::generate);
    }

    /** Whether the dictionary holds this word (the translator answers it as a dictionary entry). */
    static boolean hasEntry(String word) {
        return DICTIONARY.containsKey(word.trim().toLowerCase());
    }

    private static void loadDictionary() {
        if (!DICTIONARY.isEmpty()) {
            return;
        }
        try {
            File file = new File("stubs/server/standin/dictionary.json");
            if (!file.exists()) {
                // the run's working directory is not the project: find the file from the compiled
                // class (target/test-classes/standin -> stubs/server/standin)
                File classes = new File(DictionaryHandlers.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                file = new File(classes.getParentFile().getParentFile(), "stubs/server/standin/dictionary.json");
            }
            JSONArray entries = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                DICTIONARY.put(entry.getString("entry").toLowerCase(), entry);
            }
        } catch (Exception e) {
            throw new IllegalStateException("dictionary.json: " + e, e);
        }
    }

    private static synchronized int nextId() {
        return nextId++;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("rc", 0);
    }

    private static JSONObject fail(String code, String message) throws Exception {
        return new JSONObject().put("rc", code).put("error_code", code).put("message", message);
    }

    /** The dictionary part of an entry, as the /dict answer and the wordbook records carry it. */
    private static JSONObject dictionaryOf(JSONObject entry) throws Exception {
        JSONObject d = new JSONObject(entry.toString());
        d.remove("wiki");
        d.remove("trans_type");
        return d;
    }

    private static String targetLanguage(String transType) {
        int i = transType.indexOf('2');
        return i < 0 ? "zh" : transType.substring(i + 1);
    }

    /** A short translation: the dictionary's first sense, else the marked line of the translator. */
    private static String translationOf(String text, String targetLang) {
        JSONObject entry = DICTIONARY.get(text.trim().toLowerCase());
        if (entry != null) {
            return entry.optJSONArray("explanations_ordinary").optJSONObject(0).optString("explanation").split("；")[0];
        }
        return TextTranslationHandlers.translateLine(text, targetLang, "", "");
    }

    // ---- dictionary ----

    private static Object lookup(StandInServer.Request req) throws Exception {
        String source = req.param("source").trim();
        JSONObject entry = DICTIONARY.get(source.toLowerCase());
        if (entry == null) {
            return fail("1", "no result");
        }
        JSONObject answer = ok().put("dictionary", dictionaryOf(entry)).put("wiki", entry.optJSONObject("wiki") == null ? new JSONObject() : entry.getJSONObject("wiki"));
        JSONObject saved = findRecord(req.param("user_id"), entry.getString("entry"));
        answer.put("is_new_word", saved != null).put("new_word_id", saved == null ? "" : saved.getString("id"));
        return answer;
    }

    // ---- wordbook ----

    private static synchronized List<JSONObject> wordsOf(String userId) {
        return wordbook.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private static synchronized JSONObject findRecord(String userId, String content) {
        for (JSONObject r : wordsOf(userId)) {
            if (r.optString("content").equalsIgnoreCase(content.trim())) {
                return r;
            }
        }
        return null;
    }

    private static synchronized JSONObject recordById(String userId, String id) {
        for (JSONObject r : wordsOf(userId)) {
            if (r.optString("id").equals(id)) {
                return r;
            }
        }
        return null;
    }

    private static Object addWord(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        String userId = body.optString("user_id");
        String content = body.optString("content").trim();
        String transType = body.optString("trans_type", "en2zh");
        if (userId.isEmpty() || content.isEmpty()) {
            return fail("-1", "user_id and content are required");
        }
        JSONObject record = findRecord(userId, content);
        if (record == null) {
            JSONObject entry = DICTIONARY.get(content.toLowerCase());
            boolean word = entry != null || !content.contains(" ");
            record = new JSONObject().put("id", "nw" + nextId()).put("user_id", userId).put("content", content)
                    .put("content_type", word ? "word" : "sentence").put("trans_type", transType).put("note", "")
                    .put("sentences_info", new JSONArray()).put("created_at", now()).put("updated_at", now());
            if (word) {
                JSONObject dictionary = entry != null ? dictionaryOf(entry) : new JSONObject().put("entry", content)
                        .put("prons", new JSONObject()).put("explanations_ordinary", new JSONArray()).put("example", new JSONObject());
                record.put("dict_content", new JSONObject().put("dictionary", dictionary)
                        .put("wiki", entry != null && entry.has("wiki") ? entry.getJSONObject("wiki") : new JSONObject()));
            } else {
                record.put("target", translationOf(content, targetLanguage(transType)));
            }
            synchronized (DictionaryHandlers.class) {
                wordsOf(userId).add(record);
            }
        }
        JSONObject info = body.optJSONObject("sentence_info");
        if (info != null) {
            String sentence = info.optString("sentence");
            record.getJSONArray("sentences_info").put(new JSONObject().put("sentence", sentence)
                    .put("sentence_target", translationOf(sentence, targetLanguage(transType)))
                    .put("orig_url", info.optString("orig_url")).put("orig", info.optString("orig_url"))
                    .put("tag", info.optString("tag")));
            record.put("updated_at", now());
        }
        return ok().put("new_word_id", record.getString("id")).put("new_word", record);
    }

    private static Object listWords(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        String type = body.optString("content_type", "word");
        int page = Math.max(1, body.optInt("page", 1));
        int size = Math.max(1, body.optInt("size", 20));
        List<JSONObject> matching = new ArrayList<>();
        synchronized (DictionaryHandlers.class) {
            List<JSONObject> all = wordsOf(body.optString("user_id"));
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).optString("content_type").equalsIgnoreCase(type)) {
                    matching.add(all.get(i));
                }
            }
        }
        JSONArray pageItems = new JSONArray();
        for (int i = (page - 1) * size; i < matching.size() && i < page * size; i++) {
            pageItems.put(matching.get(i));
        }
        return ok().put("new_words", pageItems).put("count", matching.size());
    }

    private static Object wordExists(StandInServer.Request req) throws Exception {
        JSONObject record = findRecord(req.param("user_id"), req.param("content"));
        return ok().put("is_exists", record != null).put("new_word_id", record == null ? "" : record.getString("id"));
    }

    private static Object deleteWord(StandInServer.Request req) throws Exception {
        String userId = req.param("user_id");
        JSONObject record = recordById(userId, req.param("new_word_id"));
        synchronized (DictionaryHandlers.class) {
            wordsOf(userId).remove(record);
        }
        return ok().put("delete_success", record != null);
    }

    private static Object wordDetail(StandInServer.Request req) throws Exception {
        JSONObject record = recordById(req.param("user_id"), req.param("new_word_id"));
        return record == null ? fail("1", "word not found") : ok().put("new_word", record);
    }

    private static Object setNote(StandInServer.Request req, String note) throws Exception {
        JSONObject record = recordById(req.param("user_id"), req.param("new_word_id"));
        if (record == null) {
            return fail("1", "word not found");
        }
        record.put("note", note).put("updated_at", now());
        return ok();
    }

    // ---- glossaries ----

    private static JSONObject glossary(String name, String nameZh, String transType, boolean common) throws Exception {
        return new JSONObject().put("id", "d" + nextId()).put("name", name).put("name_request", name).put("name_zh", nameZh)
                .put("name_en", name).put("trans_type", transType).put("icon", "").put("created_at", now())
                .put("word_count", 0).put("isCommon", common);
    }

    private static synchronized List<JSONObject> glossariesOf(String userId) {
        return glossaries.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private static synchronized JSONObject glossaryNamed(String userId, String name) {
        for (JSONObject g : glossariesOf(userId)) {
            if (g.optString("name").equals(name)) {
                return g;
            }
        }
        return null;
    }

    private static synchronized JSONObject glossaryById(String userId, String id) {
        for (JSONObject g : glossariesOf(userId)) {
            if (g.optString("id").equals(id)) {
                return g;
            }
        }
        return null;
    }

    /** A glossary as lists show it: without its entries, with their count. */
    private static JSONObject shown(JSONObject g) throws Exception {
        JSONObject copy = new JSONObject(g.toString());
        copy.put("word_count", g.has("words") ? g.getJSONArray("words").length() : 0);
        copy.remove("words");
        return copy;
    }

    private static Object listGlossaries(String userId) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (DictionaryHandlers.class) {
            for (JSONObject g : glossariesOf(userId)) {
                list.put(shown(g));
            }
        }
        return ok().put("dict_list", list);
    }

    private static JSONObject createGlossary(String userId, String name) throws Exception {
        JSONObject g = glossary(name, name, "en2zh", false).put("words", new JSONArray());
        synchronized (DictionaryHandlers.class) {
            glossariesOf(userId).add(0, g);
        }
        return g;
    }

    private static Object addGlossary(StandInServer.Request req) throws Exception {
        String userId = req.group(1);
        String name = req.param("name").trim();
        if (name.isEmpty()) {
            return fail("-1", "name is required");
        }
        if (glossaryNamed(userId, name) != null) {
            return fail("1", "dict name already existed");
        }
        JSONObject g = createGlossary(userId, name);
        return ok().put("id", g.getString("id")).put("name", name).put("trans_type", g.getString("trans_type"));
    }

    private static JSONObject entryById(JSONArray words, String id) throws Exception {
        for (int i = 0; i < words.length(); i++) {
            if (words.getJSONObject(i).optString("id").equals(id)) {
                return words.getJSONObject(i);
            }
        }
        return null;
    }

    private static Object addEntries(StandInServer.Request req) throws Exception {
        String userId = req.group(1);
        JSONArray words = req.json().optJSONArray("words");
        for (int i = 0; words != null && i < words.length(); i++) {
            JSONObject w = words.getJSONObject(i);
            JSONObject g = glossaryNamed(userId, w.optString("dict_name"));
            if (g == null) {
                return fail("2", "dict not found").put("dict_not_found", true);
            }
            JSONArray entries = g.getJSONArray("words");
            JSONObject entry = w.has("id") ? entryById(entries, w.getString("id")) : null;
            if (entry == null) {
                for (int j = 0; j < entries.length(); j++) {
                    if (entries.getJSONObject(j).optString("source").equals(w.optString("source"))) {
                        return fail("1", "word already existed").put("is_existent", true);
                    }
                }
                entry = new JSONObject().put("id", "w" + nextId()).put("created_at", now());
                entries.put(entry);
            }
            entry.put("source", w.optString("source")).put("target", w.optString("target")).put("tag", w.optString("tag"))
                    .put("case_sensitive", "TRUE".equalsIgnoreCase(w.optString("case_sensitive")))
                    .put("dict_name", g.getString("name")).put("dict_id", g.getString("id"))
                    .put("trans_type", g.getString("trans_type")).put("updated_at", now());
        }
        return ok();
    }

    private static Object deleteEntries(StandInServer.Request req) throws Exception {
        JSONArray ids = req.json().optJSONArray("words");
        synchronized (DictionaryHandlers.class) {
            for (JSONObject g : glossariesOf(req.group(1))) {
                JSONArray entries = g.getJSONArray("words");
                for (int j = entries.length() - 1; j >= 0; j--) {
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        if (entries.getJSONObject(j).optString("id").equals(ids.optString(i))) {
                            entries.remove(j);
                            break;
                        }
                    }
                }
            }
        }
        return ok();
    }

    private static Object deleteGlossary(StandInServer.Request req) throws Exception {
        String userId = req.group(1);
        JSONObject g = glossaryById(userId, req.param("dict_id"));
        synchronized (DictionaryHandlers.class) {
            glossariesOf(userId).remove(g != null ? g : glossaryNamed(userId, req.param("dict_name")));
        }
        return ok();
    }

    private static Object listEntries(StandInServer.Request req) throws Exception {
        JSONObject g = glossaryNamed(req.group(1), req.query.getOrDefault("dict_name", ""));
        JSONArray entries = g == null ? new JSONArray() : g.getJSONArray("words");
        int start = Integer.parseInt(req.query.getOrDefault("start", "0"));
        int count = Integer.parseInt(req.query.getOrDefault("count", "10"));
        JSONArray page = new JSONArray();
        for (int i = start; i < entries.length() && i < start + count; i++) {
            page.put(entries.get(i));
        }
        return ok().put("words", page).put("word_count", entries.length());
    }

    private static Object generateShareCode(StandInServer.Request req) throws Exception {
        String userId = req.group(1);
        JSONObject g = glossaryById(userId, req.param("dict_id"));
        if (g == null) {
            return fail("2", "dict not found").put("dict_not_found", true);
        }
        String code = String.format("%06d", (g.getString("id") + userId).hashCode() & 0xfffff);
        synchronized (DictionaryHandlers.class) {
            shareCodes.put(code, new JSONObject().put("user_id", userId).put("dict_id", g.getString("id")));
        }
        return ok().put("share_code", code);
    }

    private static JSONObject shared(String code) throws Exception {
        JSONObject share = shareCodes.get(code);
        return share == null ? null : glossaryById(share.getString("user_id"), share.getString("dict_id"));
    }

    private static Object searchShareCode(StandInServer.Request req) throws Exception {
        String code = req.param("share_code");
        JSONObject g = shared(code);
        if (g == null) {
            return fail("2", "dict not found").put("dict_not_found", true);
        }
        return ok().put("sharer_name", shareCodes.get(code).getString("user_id")).put("dict_name", g.getString("name"))
                .put("sharer_avatar", "").put("word_count", g.getJSONArray("words").length()).put("updated_at", now());
    }

    private static Object importShareCode(StandInServer.Request req) throws Exception {
        JSONObject g = shared(req.param("share_code"));
        if (g == null) {
            return fail("2", "dict not found").put("dict_not_found", true);
        }
        String userId = req.param("user_id");
        String name = req.param("dict_name").isEmpty() ? g.getString("name") : req.param("dict_name");
        if (glossaryNamed(userId, name) != null) {
            return fail("1", "dict name already existed");
        }
        JSONObject copy = createGlossary(userId, name);
        JSONArray entries = g.getJSONArray("words");
        for (int i = 0; i < entries.length(); i++) {
            copy.getJSONArray("words").put(new JSONObject(entries.getJSONObject(i).toString())
                    .put("id", "w" + nextId()).put("dict_name", name).put("dict_id", copy.getString("id")));
        }
        return ok().put("dict_id", copy.getString("id"));
    }

    private static Object renameGlossary(StandInServer.Request req) throws Exception {
        String userId = req.group(1);
        JSONObject g = glossaryById(userId, req.param("dict_id"));
        String name = req.param("name").trim();
        if (g == null) {
            return StandInServer.Response.status(404, new JSONObject().put("error_code", "423001").put("message", "dict not found"));
        }
        if (name.isEmpty()) {
            return StandInServer.Response.status(400, new JSONObject().put("error_code", "423004").put("message", "illegal name"));
        }
        JSONObject other = glossaryNamed(userId, name);
        if (other != null && other != g) {
            return StandInServer.Response.status(400, new JSONObject().put("error_code", "423002").put("message", "dict name already existed"));
        }
        g.put("name", name).put("name_request", name).put("name_zh", name).put("name_en", name);
        JSONArray entries = g.getJSONArray("words");
        for (int i = 0; i < entries.length(); i++) {
            entries.getJSONObject(i).put("dict_name", name);
        }
        return ok();
    }

    private static JSONObject paged(List<JSONObject> all, StandInServer.Request req) throws Exception {
        int page = Math.max(1, Integer.parseInt(req.query.getOrDefault("page", "1")));
        int size = Math.max(1, Integer.parseInt(req.query.getOrDefault("page_size", "10")));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < all.size() && i < page * size; i++) {
            data.put(all.get(i));
        }
        return ok().put("page", page).put("page_size", size).put("total", all.size())
                .put("total_pages", (all.size() + size - 1) / size).put("data", data);
    }

    private static Object searchGlossaries(StandInServer.Request req) throws Exception {
        String text = req.query.getOrDefault("search_text", "").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        synchronized (DictionaryHandlers.class) {
            for (List<JSONObject> list : glossaries.values()) {
                for (JSONObject g : list) {
                    if (g.optString("name").toLowerCase().contains(text)) {
                        found.add(shown(g).put("match_word", text).put("tag", new JSONArray()).put("description", "")
                                .put("updated_at", now()).put("uploadable", false));
                    }
                }
            }
        }
        return paged(found, req);
    }

    private static Object searchEntries(StandInServer.Request req) throws Exception {
        String text = req.query.getOrDefault("search_text", "").toLowerCase();
        String dictId = req.query.get("dict_id");
        List<JSONObject> found = new ArrayList<>();
        synchronized (DictionaryHandlers.class) {
            for (List<JSONObject> list : glossaries.values()) {
                for (JSONObject g : list) {
                    if (dictId != null && !dictId.equals(g.optString("id"))) {
                        continue;
                    }
                    JSONArray entries = g.getJSONArray("words");
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject e = entries.getJSONObject(i);
                        if (e.optString("source").toLowerCase().contains(text) || e.optString("target").toLowerCase().contains(text)) {
                            found.add(e);
                        }
                    }
                }
            }
        }
        return paged(found, req);
    }

    // ---- AI glossary ----

    /** Runs of capitalised words in the text, e.g. "Harry Potter" or "London"; a sentence's usual first words are skipped. */
    private static JSONArray termsOf(String text, String targetLang) throws Exception {
        Set<String> terms = new LinkedHashSet<>();
        Matcher m = Pattern.compile("\\b[A-Z][a-z]+(?:\\s+[A-Z][a-z]+)*\\b").matcher(text);
        while (m.find()) {
            String term = m.group();
            if (!NOT_TERMS.contains(term)) {
                terms.add(term);
            }
        }
        JSONArray dict = new JSONArray();
        for (String term : terms) {
            int at = text.indexOf(term);
            String before = text.substring(Math.max(0, at - 4), at).toLowerCase();
            String tag = term.contains(" ") ? "per" : before.matches(".*\\b(in|at|to)\\s$") ? "loc" : "noun";
            dict.put(new JSONObject().put("source", term).put("target", translationOf(term, targetLang)).put("tag", tag));
        }
        return dict;
    }

    private static Object generate(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        String content = body.optString("content");
        if (content.trim().length() < 10) {
            return new JSONObject().put("error_code", 400001).put("message", "content too short");
        }
        String id = "g" + nextId();
        String target = body.optString("target_language").isEmpty() ? "zh" : body.optString("target_language");
        synchronized (DictionaryHandlers.class) {
            generations.put(id, new JSONObject().put("content", content).put("polls", 0).put("dict", termsOf(content, target)));
        }
        return new JSONObject().put("error_code", 0).put("message", "").put("data", new JSONObject().put("dict_generate_id", id));
    }

    private static Object generateStatus(StandInServer.Request req) throws Exception {
        String id = req.query.getOrDefault("dict_generate_id", "");
        JSONObject g = generations.get(id);
        if (g == null) {
            return new JSONObject().put("error_code", 404).put("message", "not found")
                    .put("data", new JSONObject().put("dict_generate_id", id).put("status", "failed"));
        }
        int polls = g.getInt("polls");
        g.put("polls", polls + 1);
        JSONObject data = new JSONObject().put("dict_generate_id", id);
        if (polls == 0) {
            data.put("status", "processing");
        } else {
            data.put("status", "success").put("dict", g.getJSONArray("dict"));
        }
        return new JSONObject().put("error_code", 0).put("message", "").put("data", data);
    }

    private static Object saveGenerated(StandInServer.Request req) throws Exception {
        JSONObject body = req.json();
        String name = body.optString("dict_name");
        JSONObject g = generations.get(body.optString("dict_generate_record_id"));
        JSONObject target = null;
        synchronized (DictionaryHandlers.class) {
            for (String userId : glossaries.keySet()) {
                if (target == null) {
                    target = glossaryNamed(userId, name);
                }
            }
        }
        if (g == null || target == null) {
            return new JSONObject().put("error_code", 404).put("message", "glossary or generation not found");
        }
        JSONArray terms = g.getJSONArray("dict");
        for (int i = 0; i < terms.length(); i++) {
            JSONObject t = terms.getJSONObject(i);
            target.getJSONArray("words").put(new JSONObject().put("id", "w" + nextId()).put("source", t.getString("source"))
                    .put("target", t.getString("target")).put("tag", t.getString("tag")).put("case_sensitive", false)
                    .put("dict_name", name).put("dict_id", target.getString("id")).put("trans_type", target.getString("trans_type"))
                    .put("created_at", now()).put("updated_at", now()));
        }
        return new JSONObject().put("error_code", 0).put("message", "").put("data", new JSONObject().put("dict_name", name));
    }
}
