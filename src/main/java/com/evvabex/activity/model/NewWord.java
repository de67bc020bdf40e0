/*
 * Turns one saved-word JSON record into a NewWord and hands its parts back as display text.
 * instanceBean reads the top-level fields and passes the sentences_info array to
 * parseSentenceInfos. For content_type word it calls instanceWord, which rebuilds dictContent from
 * dict_content with help from stringArrayToList and explainArrayToList; any other content type
 * stores a plain target string instead. Most nested classes start from empty strings and lists, so
 * parts that are never parsed read as empty. Dictionary and Recite then build clickable word lists
 * that open DictionaryActivity, plus HTML-style strings for explanations, levels and memory notes.
 */
package com.evvabex.activity.model;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.activity.DictionaryActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.ClickableTextBuilder;
import com.evvabex.activity.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWord {

    private String id;
    private String user_id;
    private String content;
    private String content_type;
    private String trans_type;
    /**
     * Starts empty, and instanceBean also maps a missing or JSON-null note to an empty string, so
     * null appears here only if setNote passes one.
     */
    private String note = "";
    /**
     * Starts as an empty list and is replaced only when the record has a sentences_info array.
     */
    private List<SentenceInfo> sentences = new ArrayList();
    private long created_at;
    private long updated_at;
    /**
     * Starts as an empty DictContent. instanceWord swaps in a fresh one for word records, so a
     * second parse never mixes with the first.
     */
    private DictContent dictContent = new DictContent();
    /**
     * Filled only for records whose content_type is not word; word records keep whatever value was
     * here before.
     */
    private String target;


    /**
     * Groups the wiki and dictionary sections of dict_content. Both start as empty objects, so the
     * getters return something usable even when the JSON lacks a section.
     */
    public static class DictContent {


        private Wiki wiki = new Wiki();
        private Dictionary dictionary = new Dictionary();


        public Wiki getWiki() {
            return wiki;
        }

        public Dictionary getDictionary() {
            return dictionary;
        }


        public void setDictionary(Dictionary dictionary) {
            this.dictionary = dictionary;
        }


        public void setWiki(Wiki wiki) {
            this.wiki = wiki;
        }


    }

    /**
     * Every field has a default, and instanceWord overwrites only the keys that are present in the
     * JSON.
     */
    public static class Wiki {
        private String id = "";
        private int known_in_laguages;
        private boolean is_subject = false;
        private Item item = new Item();
        private Description description = new Description();
        private String imageUrl = "";
        private String siteLink = "";


        public Description getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public Item getItem() {
            return item;
        }

        public int getKnown_in_laguages() {
            return known_in_laguages;
        }

        public String getSiteLink() {
            return siteLink;
        }

        public boolean isIs_subject() {
            return is_subject;
        }

        public void setDescription(Description description) {
            this.description = description;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Takes text rather than a boolean: only a case-insensitive match of true sets the flag,
         * so TRUE gives true, while yes or an empty string give false, and a null argument throws.
         * instanceWord feeds it through getString, which turns a JSON boolean into its text.
         */
        public void setIs_subject(String is_subject) {
            if (is_subject.equalsIgnoreCase("true")) {
                this.is_subject = true;
            } else {
                this.is_subject = false;
            }

        }

        public void setItem(Item item) {
            this.item = item;
        }

        public void setKnown_in_laguages(int known_in_laguages) {
            this.known_in_laguages = known_in_laguages;
        }


        public void setSiteLink(String siteLink) {
            this.siteLink = siteLink;
        }

    }

    /**
     * Unlike Item, both strings start as null. instanceWord fills them only when the JSON
     * description has both keys, so readers should expect null when the description is missing.
     */
    public static class Description {

        private String source;
        private String target;

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }


    /**
     * Both strings start empty and are set together, and only when the JSON item object has both
     * source and target.
     */
    public static class Item {
        private String source = "";
        private String target = "";

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }


    /**
     * Every list and every string starts empty, so the display helpers work on a word that has no
     * dictionary data.
     */
    public static class Dictionary {
        private Recite recite = new Recite();
        private List<String> synonym = new ArrayList();
        private List<String> related = new ArrayList<>();
        private List<String> antonym = new ArrayList<>();
        private List<Explain> explanations_professional = new ArrayList<>();
        private List<Explain> explanations_ordinary = new ArrayList<>();
        private Prons prons = new Prons();
        private String source = "";
        private String entry = "";
        private String type = "";
        /**
         * Maps each example group key to its sentences. The linked map keeps groups in the order
         * instanceWord inserts them, which follows the iteration order of the JSON object's keys.
         */
        private LinkedHashMap<String, List<Example>> examples = new LinkedHashMap<>();


        public List<String> getAntonym() {
            return antonym;
        }

        /**
         * Builds one clickable span per antonym, joined by slash separators, so [big, large]
         * renders as big / large. A tap reports the view to Tracker and opens DictionaryActivity
         * for that word with this dictionary's own type. The synonym and Recite lists instead pick
         * a direction per word. An empty list yields empty text.
         */
        public SpannableStringBuilder getAntonymString(Context mContext) {
            //反义词
            ClickableTextBuilder builder = new ClickableTextBuilder();
            for (int i = 0; i < antonym.size(); i++) {
                // Held in a local per iteration so that each click lambda captures its own word.
                String finalStr = antonym.get(i);
                builder.appendClickable(finalStr, -13728021, v -> {
                    Tracker.onClick(v);
                    DictionaryActivity.Companion.start(mContext, finalStr, type);
                });
                // The separator goes after every item except the last, so a single antonym gets
                // none.
                if (i >= 0 && i < antonym.size() - 1) {
                    builder.append(" / ");
                }
            }
            return builder.build();
        }

        public String getEntry() {
            return entry;
        }

        public LinkedHashMap<String, List<Example>> getExamples() {
            return examples;
        }

        /**
         * Concatenates the ordinary explanations first, then the professional ones, each as pos, a
         * space and the text, with <br> between entries but not after the last. For ordinary [n.
         * 空洞] and professional [adj. 气穴的] the result is n. 空洞<br>adj. 气穴的; two empty lists give an
         * empty string. explanations_ordinary must be non-null, because only the professional list
         * is null-checked before addAll.
         */
        public String getExplainHTMLString() {
            //字典数据意思
            List<Explain> explain = new ArrayList<>();
            explain.addAll(explanations_ordinary);
            if (this.explanations_professional != null && this.explanations_professional.size() > 0) {
                explain.addAll(explanations_professional);
            }
//            根据结果排版
            StringBuffer explains = new StringBuffer();
            for (int i = 0; i < explain.size(); i++) {
                String exp = explain.get(i).getPos() + " " + explain.get(i).getExplaination();

                if (i < explain.size() - 1) {
                    exp = exp + "<br>";
                }
                explains.append(exp);
            }
            return explains.toString();
        }

        public List<Explain> getExplanations_ordinary() {
            return explanations_ordinary;
        }

        public List<Explain> getExplanations_professional() {
            return explanations_professional;
        }

        public Prons getProns() {
            return prons;
        }

        public Recite getRecite() {
            return recite;
        }

        public List<String> getRelated() {
            return related;
        }

        public String getSource() {
            return source;
        }

        public List<String> getSynonym() {
            return synonym;
        }

        /**
         * Same layout as the antonym list, but each word gets its own lookup direction from its
         * characters: Chinese text gives zh2en, otherwise Japanese text gives ja2zh, and anything
         * else gives en2zh. Chinese is tested first, so a word that passes both checks is looked
         * up as zh2en.
         */
        public SpannableStringBuilder getSynonymString(Context mContext) {
            ClickableTextBuilder builder = new ClickableTextBuilder();
            for (int i = 0; i < synonym.size(); i++) {
                String finalStr = synonym.get(i);
                String typeStr = "en2zh";
                if (SdkUtil.isHaveChinese(finalStr)) {
                    typeStr = "zh2en";
                } else if (SdkUtil.isHaveJapanese(finalStr)) {
                    typeStr = "ja2zh";
                }
                // A lambda can only capture effectively final locals, and typeStr is reassigned
                // above, hence this copy.
                String finalType = typeStr;
                builder.appendClickable(finalStr, -13728021, v -> {
                    Tracker.onClick(v);
                    DictionaryActivity.Companion.start(mContext, finalStr, finalType);
                });
                if (i >= 0 && i < synonym.size() - 1) {
                    builder.append(" / ");
                }
            }
            return builder.build();
        }


        public String getType() {
            return type;
        }

        public void setAntonym(List<String> antonym) {
            this.antonym = antonym;
        }

        public void setEntry(String entry) {
            this.entry = entry;
        }


        public void setExamples(LinkedHashMap<String, List<Example>> examples) {
            this.examples = examples;
        }


        public void setExplanations_ordinary(List<Explain> explanations_ordinary) {
            this.explanations_ordinary = explanations_ordinary;
        }

        public void setExplanations_professional(List<Explain> explanations_professional) {
            this.explanations_professional = explanations_professional;
        }

        public void setProns(Prons prons) {
            this.prons = prons;
        }

        public void setRecite(Recite recite) {
            this.recite = recite;
        }

        public void setRelated(List<String> related) {
            this.related = related;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setSynonym(List<String> synonym) {
            this.synonym = synonym;
        }

        public void setType(String type) {
            this.type = type;
        }


    }

    /**
     * One part-of-speech entry. The JSON key explanation is copied in through setExplainnation and
     * read back out through getExplaination.
     */
    public static class Explain {
        /*
        "explanations_professional": [
            {
                "pos": "adj.",
                "explanation": "气穴的"
            }
        ],
        "explanations_ordinary": [
            {
                "pos": "n.",
                "explanation": "空洞"
            },
            {
                "pos": "adj.",
                "explanation": "空洞的"
            }
        ]
    */
        private String pos = "";
        private String explaination = "";

        public String getExplaination() {
            return explaination;
        }

        public String getPos() {
            return pos;
        }

        public void setExplainnation(String explainnation) {
            this.explaination = explainnation;
        }

        public void setPos(String pos) {
            this.pos = pos;
        }
    }

    /**
     * One example pair. instanceWord sets source and target from each inner array; pos is never
     * set by the parser and stays null.
     */
    public static class Example {
        private String source;
        private String target;
        private String pos;


        public String getPos() {
            return pos;
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }

        public void setPos(String pos) {
            this.pos = pos;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setTarget(String target) {
            this.target = target;
        }

    }

    /**
     * enus comes from the JSON key en-us and en from the key en; each stays empty when its key is
     * absent.
     */
    public static class Prons {
        private String enus = "";
        private String en = "";

        public String getEn() {
            return en;
        }

        public String getEnus() {
            return enus;
        }

        public void setEn(String en) {
            this.en = en;
        }

        public void setEnus(String enus) {
            this.enus = enus;
        }


    }


    /**
     * The three word-list helpers share getWordsString and differ only in their heading label,
     * while getLevelHTMLString and getMemonicString build plain strings.
     */
    public static class Recite {
        private List<String> homonym = new ArrayList<>();
        private List<String> cognate = new ArrayList<>();
        private List<String> level = new ArrayList<>();
        private String etymology = "";
        private String other = "";
        private List<String> similar = new ArrayList<>();


        public List<String> getCognate() {
            return cognate;
        }

        public SpannableStringBuilder getCognateString(Context context) {
            return getWordsString(context, "同源词：", cognate);
        }

        public String getEtymology() {
            return etymology;
        }

        public List<String> getHomonym() {
            return homonym;
        }

        public SpannableStringBuilder getHomonymrString(Context context) {
            return getWordsString(context, "同音词：", homonym);
        }

        public List<String> getLevel() {
            return level;
        }

        /**
         * Joins the level labels with a slash separator after each label but the last. Each piece
         * goes through Html.fromHtml and the resulting text is appended, so markup tags in a label
         * do not appear in the returned string. An empty list gives an empty string.
         */
        public String getLevelHTMLString() {
            StringBuffer levels = new StringBuffer();
            String levelStr = "";
            for (int i = 0; i < level.size(); i++) {
                levelStr = level.get(i);
                if (i >= 0 && i < level.size() - 1) {
                    levelStr = levelStr + " / ";
                }
                levels.append(Html.fromHtml(levelStr));
            }
            return levels.toString();
        }


        /**
         * Builds up to two lines, prefixed 词根： and 补充：, each ending in <br> and skipped when its
         * field is empty. Etymology x with an empty other gives 词根：x<br>, and two empty fields
         * give an empty string.
         */
        public String getMemonicString(Context context) {
            StringBuffer res = new StringBuffer();
            if (!TextUtils.isEmpty(etymology)) {
                res.append("词根：" + etymology + "<br>");
            }
            if (!TextUtils.isEmpty(other)) {
                res.append("补充：" + other + "<br>");
            }
            return res.toString();
        }

        public String getOther() {
            return other;
        }

        public List<String> getSimilar() {
            return similar;
        }

        public SpannableStringBuilder getSimilarString(Context context) {
            return getWordsString(context, "形近词：", similar);
        }

        public void setCognate(List<String> cognate) {
            this.cognate = cognate;
        }

        public void setEtymology(String etymology) {
            this.etymology = etymology;
        }

        public void setHomonym(List<String> homonym) {
            this.homonym = homonym;
        }

        public void setLevel(List<String> level) {
            this.level = level;
        }

        public void setOther(String other) {
            this.other = other;
        }

        public void setSimilar(List<String> similar) {
            this.similar = similar;
        }

        /**
         * Shared by the cognate, homonym and similar helpers. The heading is appended once, at
         * index 0, so an empty list gives empty text with no heading. Empty entries are skipped
         * and get no span and no separator of their own. Every other entry becomes a clickable
         * word whose lookup direction follows the same rule as the synonym list (Chinese, then
         * Japanese, else en2zh), followed by a slash separator unless it is the last entry. For
         * heading 同源词： and [bit, byte] the text reads 同源词：bit / byte.
         */
        public SpannableStringBuilder getWordsString(Context mContext, String head, List<String> stringList) {
            //词汇搜索
            ClickableTextBuilder builder = new ClickableTextBuilder();
            for (int i = 0; i < stringList.size(); i++) {
                if (i == 0) {
                    builder.append(head);
                }
                if (!TextUtils.isEmpty(stringList.get(i))) {
                    String finalStr = stringList.get(i);
                    String typeStr = "en2zh";
                    if (SdkUtil.isHaveChinese(finalStr)) {
                        typeStr = "zh2en";
                    } else if (SdkUtil.isHaveJapanese(finalStr)) {
                        typeStr = "ja2zh";
                    }
                    String finalType = typeStr;
                    builder.appendClickable(finalStr, -13728021, v -> {
                        Tracker.onClick(v);
                        DictionaryActivity.Companion.start(mContext, finalStr, finalType);
                    });
                    if (i >= 0 && i < stringList.size() - 1) {
                        builder.append(" / ");
                    }
                }
            }

            return builder.build();
        }


    }


    /**
     * One saved example sentence. sentenceTarget and orgi start empty, while sentence and origUrl
     * start null. parseSentenceInfos sets all five string fields but never offset, which stays
     * null.
     */
    public static class SentenceInfo {
        private String sentence;
        private String sentenceTarget = "";
        private String origUrl;
        private String orgi = "";
        private Offset offset;
        private String tag;

        public Offset getOffset() {
            return offset;
        }

        public String getOrgi() {
            return orgi;
        }

        public String getOrigUrl() {
            return origUrl;
        }

        public String getSentence() {
            return sentence;
        }

        public String getSentenceTarget() {
            return sentenceTarget;
        }


        public void setOffset(Offset offset) {
            this.offset = offset;
        }

        public void setOrgi(String orgi) {
            this.orgi = orgi;
        }

        public void setOrigUrl(String origUrl) {
            this.origUrl = origUrl;
        }

        public void setSentence(String sentence) {
            this.sentence = sentence;
        }

        public void setSentenceTarget(String sentenceTarget) {
            this.sentenceTarget = sentenceTarget;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }

    /**
     * Both positions default to zero, and nothing in this file sets them from JSON.
     */
    public static class Offset {
        private int start = 0;
        private int end = 0;

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public void setStart(int start) {
            this.start = start;
        }
    }

    public NewWord() {
    }

    /**
     * Turns an array of objects into Explain entries in array order. Every object must carry pos
     * and explanation; a missing key throws JSONException out through instanceWord to
     * instanceBean, which logs it and stops parsing.
     */
    private List<Explain> explainArrayToList(JSONArray explainJson) throws JSONException {
        List<Explain> explainList = new ArrayList<>();
        for (int i = 0; i < explainJson.length(); i++) {
            JSONObject explainJSON = explainJson.getJSONObject(i);
            Explain explain = new Explain();
            explain.setPos(explainJSON.getString("pos"));
            explain.setExplainnation(explainJSON.getString("explanation"));
            explainList.add(explain);
        }
        return explainList;
    }

    /**
     * Requires a dict_content object and throws if it is absent. A fresh DictContent is created
     * first, so defaults come from the nested classes and nothing survives from an earlier parse.
     * Each wiki key is optional and is copied only when present.
     */
    private void instanceWord(JSONObject jsonObject) throws JSONException {

        JSONObject dictContentJson = jsonObject.getJSONObject("dict_content");
        dictContent = new DictContent();

        Wiki wiki = dictContent.getWiki();
        if (dictContentJson.has("wiki")) {
            JSONObject wikiJson = dictContentJson.getJSONObject("wiki");
            if (wikiJson.has("id")) {
                wiki.setId(wikiJson.getString("id"));
            }

            if (wikiJson.has("known_in_laguages")) {
                wiki.setKnown_in_laguages(wikiJson.getInt("known_in_laguages"));
            }

            if (wikiJson.has("is_subject")) {
                wiki.setIs_subject(wikiJson.getString("is_subject"));
            }


            if (wikiJson.has("image_url")) {
                wiki.setImageUrl(wikiJson.getString("image_url"));
            }

            if (wikiJson.has("sitelink")) {
                wiki.setSiteLink(wikiJson.getString("sitelink"));
            }

            //            "description": {
//                        "source": "A system of counting/measat the base of computing; any number in the numerical notation of this system | In computing, such a numerical system or a corresponding place value in it.",
//                        "target": "计算/测量的系统; 这个系统中的任何数字符号; 在计算机中，这种数字系统或一个对应场所的值。"
//                    },
            if (wikiJson.has("description")) {
                // Copied only when both halves exist, so a description with only source leaves
                // both fields null.
                if (wikiJson.getJSONObject("description").has("source") && wikiJson.getJSONObject("description").has("target")) {
                    wiki.getDescription().setSource(wikiJson.getJSONObject("description").getString("source"));
                    wiki.getDescription().setTarget(wikiJson.getJSONObject("description").getString("target"));
                }
            }

//          "item": {
//                        "source": "Bit",
//                        "target": "位"
//                    }
            if (wikiJson.has("item")) {
                if (wikiJson.getJSONObject("item").has("source") && wikiJson.getJSONObject("item").has("target")) {
                    wiki.getItem().setSource(wikiJson.getJSONObject("item").getString("source"));
                    wiki.getItem().setTarget(wikiJson.getJSONObject("item").getString("target"));
                }
            }
        }

        Dictionary dictionary = dictContent.getDictionary();
        if (dictContentJson.has("dictionary")) {
            // An empty dictionary object is skipped entirely, which leaves every Dictionary
            // default in place, including the examples map.
            if (dictContentJson.getJSONObject("dictionary").length() > 0) {
                JSONObject dictionaryJson = dictContentJson.getJSONObject("dictionary");
                if (dictionaryJson.has("recite")) {
                    // Once recite is non-empty, all six keys are required: the four arrays and
                    // both strings. A missing one throws here and leaves the later dictionary
                    // fields at their defaults.
                    if (dictionaryJson.getJSONObject("recite").length() > 0) {
                        dictionary.getRecite().setHomonym(stringArrayToList(dictionaryJson.getJSONObject("recite").getJSONArray("homonym")));
                        dictionary.getRecite().setCognate(stringArrayToList(dictionaryJson.getJSONObject("recite").getJSONArray("cognate")));
                        dictionary.getRecite().setLevel(stringArrayToList(dictionaryJson.getJSONObject("recite").getJSONArray("level")));
                        dictionary.getRecite().setSimilar(stringArrayToList(dictionaryJson.getJSONObject("recite").getJSONArray("similar")));
                        dictionary.getRecite().setEtymology(dictionaryJson.getJSONObject("recite").getString("etymology"));
                        dictionary.getRecite().setOther(dictionaryJson.getJSONObject("recite").getString("other"));
                    }
                }
                if (dictionaryJson.has("synonym")) {
                    dictionary.setSynonym(stringArrayToList(dictionaryJson.getJSONArray("synonym")));
                }
                if (dictionaryJson.has("explanations_professional")) {
                    dictionary.setExplanations_professional(explainArrayToList(dictionaryJson.getJSONArray("explanations_professional")));
                }
                if (dictionaryJson.has("explanations_ordinary")) {
                    dictionary.setExplanations_ordinary(explainArrayToList(dictionaryJson.getJSONArray("explanations_ordinary")));
                }
                if (dictionaryJson.has("related")) {
                    dictionary.setRelated(stringArrayToList(dictionaryJson.getJSONArray("related")));
                }
                if (dictionaryJson.has("antonym")) {
                    dictionary.setAntonym(stringArrayToList(dictionaryJson.getJSONArray("antonym")));
                }
                if (dictionaryJson.has("source")) {
                    dictionary.setSource(dictionaryJson.getString("source"));
                }
                if (dictionaryJson.has("entry")) {
                    dictionary.setEntry(dictionaryJson.getString("entry"));
                }
                if (dictionaryJson.has("type")) {
                    dictionary.setType(dictionaryJson.getString("type"));
                }
                if (dictionaryJson.has("prons")) {
                    if (dictionaryJson.getJSONObject("prons").length() > 0) {
                        JSONObject pronsJson = dictionaryJson.getJSONObject("prons");
                        if (pronsJson.has("en-us")) {
                            dictionary.getProns().setEnus(pronsJson.getString("en-us"));
                        }
                        if (pronsJson.has("en")) {
                            dictionary.getProns().setEn(pronsJson.getString("en"));
                        }

                    }
                }

                LinkedHashMap<String, List<Example>> examples = dictionary.getExamples();
                // Unlike the keys above, example is read without a has check, so a non-empty
                // dictionary that lacks it throws here, after the earlier fields were already
                // stored.
                JSONObject exampleJson = dictionaryJson.getJSONObject("example");
                Iterator keys = exampleJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONArray exampleArray = exampleJson.getJSONArray(key);
                    List<Example> exampleList = new ArrayList<>();
                    for (int i = 0; i < exampleArray.length(); i++) {
                        // Each example is a two-element array read as source, then target; an
                        // array shorter than two elements throws.
                        JSONArray exampleSentence = exampleArray.getJSONArray(i);
                        Example example = new Example();
                        example.setSource(exampleSentence.getString(0));
                        example.setTarget(exampleSentence.getString(1));
                        exampleList.add(example);
                    }

                    // The puts go straight into the map owned by dictionary, so the setExamples
                    // call below hands back the same instance.
                    examples.put(key, exampleList);
                }
                dictionary.setExamples(examples);
            }


        }

    }


    /**
     * Each entry is parsed inside its own try, so an entry missing any of the five keys is logged
     * and skipped while the rest are kept in order. The result is never null.
     */
    private List<SentenceInfo> parseSentenceInfos(JSONArray sentencesInfoJson) {
        List<SentenceInfo> sentences = new ArrayList();
        for (int i = 0; i < sentencesInfoJson.length(); i++) {
            try {
                JSONObject sentencesJson = sentencesInfoJson.getJSONObject(i);
                SentenceInfo sentenceInfo = new SentenceInfo();
                sentenceInfo.setSentence(sentencesJson.getString("sentence"));
                sentenceInfo.setSentenceTarget(sentencesJson.getString("sentence_target"));
                sentenceInfo.setOrigUrl(sentencesJson.getString("orig_url"));
                sentenceInfo.setOrgi(sentencesJson.getString("orig"));
                sentenceInfo.setTag(sentencesJson.getString("tag"));
                sentences.add(sentenceInfo);
            } catch (JSONException e) {
                Logger.e(e.getMessage());
                e.printStackTrace();
            }
        }
        return sentences;
    }

    /**
     * Copies each element in order; getString also accepts numbers and booleans and turns them
     * into text. The raw List return type lets callers pass the result to List<String> setters
     * unchecked.
     */
    private List stringArrayToList(JSONArray stringJson) throws JSONException {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < stringJson.length(); i++) {
            strings.add(stringJson.getString(i));
        }
        return strings;
    }


    public String getContent() {
        return content;
    }

    public String getContent_type() {
        return content_type;
    }

    public long getCreated_at() {
        return created_at;
    }

    public DictContent getDictContent() {
        return dictContent;
    }

    public String getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public List<SentenceInfo> getSentences() {
        return sentences;
    }

    public String getTarget() {
        return target;
    }

    public String getTrans_type() {
        return trans_type;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public String getUser_id() {
        return user_id;
    }

    /**
     * Fills this object from one record. id, user_id, content_type, trans_type, created_at,
     * updated_at and content are required, in that order. The first missing one throws, is logged,
     * and leaves every later field at its previous value, and the caller is not told. A failure
     * inside instanceWord is handled the same way, after all top-level fields are already set.
     */
    public void instanceBean(JSONObject newWords) {
        try {
            this.id = newWords.getString("id");
            this.user_id = newWords.getString("user_id");
            this.content_type = newWords.getString("content_type");
            this.trans_type = newWords.getString("trans_type");
            // A note that is absent or JSON null becomes an empty string, instead of throwing or
            // storing the text null.
            this.note = newWords.has("note") && !newWords.isNull("note") ? newWords.getString("note") : "";
            if (newWords.has("sentences_info")) {
                this.sentences = parseSentenceInfos(newWords.getJSONArray("sentences_info"));

            }
            this.created_at = newWords.getLong("created_at");
            this.updated_at = newWords.getLong("updated_at");
            this.content = newWords.getString("content");


            // The comparison ignores case, so Word and WORD also take the dictionary path; all
            // other types need a target key.
            if (content_type.equalsIgnoreCase("word")) {
                instanceWord(newWords);
            } else {
                this.target = newWords.getString("target");
            }


        } catch (JSONException e) {
            Logger.e(e.getMessage());
            e.printStackTrace();
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setDictContent(DictContent dictContent) {
        this.dictContent = dictContent;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSentences(List<SentenceInfo> sentences) {
        this.sentences = sentences;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTrans_type(String trans_type) {
        this.trans_type = trans_type;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }


}
