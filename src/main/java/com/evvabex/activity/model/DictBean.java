/*
 * Holds one dictionary lookup result. It combines a DictionaryBean (the entry, pronunciations,
 * explanations, examples, related words and recite notes), a WikiBean with encyclopedic data, an
 * rc integer, and a new-word flag with its id. Fields ending in Str hold display text as a String
 * or SpannableStringBuilder. Nothing in these classes computes them, so they stay null until some
 * caller sets them. The nested beans are plain field holders; only WikiBean.getKnown_in_laguages
 * does any work.
 */
package com.evvabex.activity.model;

import android.text.SpannableStringBuilder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DictBean {

    private DictionaryBean dictionary;
    private int rc;
    private WikiBean wiki;
    /**
     * The boolean reads false and new_word_id reads null until something sets them.
     */
    private boolean is_new_word;
    private String new_word_id;

    public DictionaryBean getDictionary() {
        return dictionary;
    }

    public String getNew_word_id() {
        return new_word_id;
    }

    public int getRc() {
        return rc;
    }

    public WikiBean getWiki() {
        return wiki;
    }

    public boolean isIs_new_word() {
        return is_new_word;
    }

    public void setDictionary(DictionaryBean dictionary) {
        this.dictionary = dictionary;
    }

    public void setIs_new_word(boolean is_new_word) {
        this.is_new_word = is_new_word;
    }

    public void setNew_word_id(String new_word_id) {
        this.new_word_id = new_word_id;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public void setWiki(WikiBean wiki) {
        this.wiki = wiki;
    }

    /**
     * The main entry block. example stays a raw Gson JsonObject and exampleList a list of raw
     * JsonArray values, so callers must pull fields out of those trees themselves. The ordinary
     * and professional explanation lists share the Explanations_ordinary element type.
     */
    public static class DictionaryBean {
        private String entry;
        private String source;
        private String type;
        private PronsBean prons;
        private JsonObject example;
        private List<String> explanations;
        /**
         * explanationsStr, synonymStr and antonymStr are display forms kept alongside the raw
         * lists explanations, synonym and antonym. They are filled only by their setters, never
         * from the lists here, so changing a list does not refresh its display form.
         */
        private String explanationsStr;
        private List<Explanations_ordinary> explanations_ordinary;
        private List<Explanations_ordinary> explanations_professional;
        /**
         * SpannableStringBuilder is mutable, and the getter returns the stored builder itself, so
         * appending to the returned value changes what this bean holds.
         */
        private SpannableStringBuilder synonymStr;
        private SpannableStringBuilder antonymStr;
        private List<String> related;
        private List<String> synonym;
        private List<String> antonym;
        private ReciteBean recite;
        private List<JsonArray> exampleList;

        public List<String> getAntonym() {
            return antonym;
        }

        public SpannableStringBuilder getAntonymStr() {
            return antonymStr;
        }

        public String getEntry() {
            return entry;
        }

        public JsonObject getExample() {
            return example;
        }

        public List<JsonArray> getExampleList() {
            return exampleList;
        }

        public List<String> getExplanations() {
            return explanations;
        }

        public String getExplanationsStr() {
            return explanationsStr;
        }

        public List<Explanations_ordinary> getExplanations_ordinary() {
            return explanations_ordinary;
        }

        public List<Explanations_ordinary> getExplanations_professional() {
            return explanations_professional;
        }

        public PronsBean getProns() {
            return prons;
        }

        public ReciteBean getRecite() {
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

        public SpannableStringBuilder getSynonymStr() {
            return synonymStr;
        }

        public String getType() {
            return type;
        }

        public void setAntonym(List<String> antonym) {
            this.antonym = antonym;
        }

        public void setAntonymStr(SpannableStringBuilder antonymStr) {
            this.antonymStr = antonymStr;
        }

        public void setEntry(String entry) {
            this.entry = entry;
        }

        public void setExample(JsonObject example) {
            this.example = example;
        }

        public void setExampleList(List<JsonArray> exampleList) {
            this.exampleList = exampleList;
        }

        public void setExplanations(List<String> explanations) {
            this.explanations = explanations;
        }

        public void setExplanationsStr(String explanationsStr) {
            this.explanationsStr = explanationsStr;
        }

        public void setExplanations_ordinary(List<Explanations_ordinary> explanations_ordinary) {
            this.explanations_ordinary = explanations_ordinary;
        }

        public void setExplanations_professional(List<Explanations_ordinary> explanations_professional) {
            this.explanations_professional = explanations_professional;
        }

        public void setProns(PronsBean prons) {
            this.prons = prons;
        }

        public void setRecite(ReciteBean recite) {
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

        public void setSynonymStr(SpannableStringBuilder synonymStr) {
            this.synonymStr = synonymStr;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Holds two pronunciation strings: en, and en-us bound to enus through the annotation
         * because a hyphen cannot appear in a Java field name.
         */
        public static class PronsBean {
            private String en;
            @SerializedName("en-us")
            private String enus;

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
         * Notes for memorising a word. level, similar, cognate and homonym are lists that stay
         * null when absent, and reciteStr is a display form set only through its setter.
         */
        public static class ReciteBean {
            private String etymology;//词源（dream: 14世纪 形容词）
            private String other;//其他（动词 dreamd 或 dreamt, dreaming, dreams ）
            private List<String> similar;
            private List<String> level;//c2
            private List<String> cognate;//英语中与dream含义相关的词汇
            private List<String> homonym;//英语中与dream含义相关的发音相同的单词
            private SpannableStringBuilder reciteStr;

            public List<String> getCognate() {
                return cognate;
            }

            public String getEtymology() {
                return etymology;
            }

            public List<String> getHomonym() {
                return homonym;
            }

            public List<String> getLevel() {
                return level;
            }

            public String getOther() {
                return other;
            }

            public SpannableStringBuilder getReciteStr() {
                return reciteStr;
            }

            public List<String> getSimilar() {
                return similar;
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

            public void setReciteStr(SpannableStringBuilder reciteStr) {
                this.reciteStr = reciteStr;
            }

            public void setSimilar(List<String> similar) {
                this.similar = similar;
            }
        }

        /**
         * A non-static inner class, so every instance is tied to an enclosing DictionaryBean. Code
         * elsewhere can only create one through an existing DictionaryBean, as outer.new
         * Explanations_ordinary(). It pairs one explanation with its pos string and is the element
         * type of both the ordinary and professional lists.
         */
        public class Explanations_ordinary {
            private String explanation;
            private String pos;

            public String getExplanation() {
                return explanation;
            }

            public String getPos() {
                return pos;
            }

            public void setExplanation(String explanation) {
                this.explanation = explanation;
            }

            public void setPos(String pos) {
                this.pos = pos;
            }
        }
    }

    /**
     * Encyclopedic data for the looked-up word. description and item each pair a source string
     * with a target. is_subject is held as text, not a boolean, so compare it as a string.
     */
    public static class WikiBean {

        private DescriptionBean description;
        private String id;
        private String image_url;
        private String is_subject;
        private ItemBean item;
        /**
         * A boxed Integer, so "not set" can be told apart from a real 0 inside the bean, even
         * though the getter folds both into 0.
         */
        private Integer known_in_laguages;
        private String sitelink;
        private String wikiStr;

        public DescriptionBean getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getIs_subject() {
            return is_subject;
        }

        public ItemBean getItem() {
            return item;
        }

        /**
         * Unboxes to int, so this returns 0 when known_in_laguages was never set.
         */
        public int getKnown_in_laguages() {
            return known_in_laguages == null ? 0 : known_in_laguages;
        }

        public String getSitelink() {
            return sitelink;
        }

        public String getWikiStr() {
            return wikiStr;
        }

        public void setDescription(DescriptionBean description) {
            this.description = description;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setImage_url(String image_url) {
            this.image_url = image_url;
        }

        public void setIs_subject(String is_subject) {
            this.is_subject = is_subject;
        }

        public void setItem(ItemBean item) {
            this.item = item;
        }

        /**
         * Takes a primitive int, so once this setter runs the field can no longer be null and the
         * getter returns exactly the value passed.
         */
        public void setKnown_in_laguages(int known_in_laguages) {
            this.known_in_laguages = known_in_laguages;
        }

        public void setSitelink(String sitelink) {
            this.sitelink = sitelink;
        }

        public void setWikiStr(String wikiStr) {
            this.wikiStr = wikiStr;
        }

        /**
         * target is typed Object, unlike ItemBean.target, so it can hold any shape; callers must
         * check its runtime type before casting.
         */
        public static class DescriptionBean {

            private String source;
            private Object target;

            public String getSource() {
                return source;
            }

            public Object getTarget() {
                return target;
            }

            public void setSource(String source) {
                this.source = source;
            }

            public void setTarget(Object target) {
                this.target = target;
            }
        }

        /**
         * The same source and target pair as DescriptionBean, but target is a String here.
         */
        public static class ItemBean {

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

    }


}
