/*
 * Keeps one process-wide translation session. It holds in-memory fields for the current source and
 * target text, last language, on/off flag and picked glossary, model and style, plus separate
 * text-translation and web-translation dictionaries, AI models and styles that are mirrored into
 * preferences. The constructor reads each persisted value back as JSON when the singleton is first
 * built. Each persisting setter writes or removes its key at once, so memory and storage stay in
 * step. The two AI-model setters also fall back to a repository default and refresh the selected
 * flags on that repository's model list.
 */
package com.evvabex.activity.utils;

import android.text.TextUtils;

import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.model.TranslationStyleModel;
import com.google.gson.Gson;

public final class AppSession {

    /**
     * Static fields initialise in textual order, so this is created before INSTANCE; it only
     * forwards to getInstance and reaches the same object.
     */
    public static final Companion Companion = new Companion();

    /**
     * The instance comes from the nested holder class, so AppSession is built on first use of the
     * class. It reads preferences at that point and therefore needs EvvaBex to already
     * hold a context.
     */
    private static final AppSession INSTANCE = InstanceHolder.INSTANCE.getInstance();
    /**
     * Set in the same static initialisation as INSTANCE, so both always refer to one object.
     */
    public static final AppSession instance = INSTANCE;

    /**
     * Key for the text-translation AI model, read by loadTextAiModel and written by
     * saveTextAiModel.
     */
    private final String aiModelKey = "ai_model";//存储AI模式
    private final String webAiModelKey = "web_ai_model"; // 网页翻译专用 AI 模型
    private final String textCustomDictKey = "text_trans_custom_dict"; // 文本翻译专用自定义词典
    private final String textCommonDictKey = "text_trans_common_dict"; // 文本翻译专用通用词典

    private final String webCustomDictKey = "web_trans_custom_dict"; // 网页翻译专用自定义词典
    private final String webCommonDictKey = "web_trans_common_dict"; // 网页翻译专用通用词典

    private final String textStyleKey = "text_trans_style"; // 文本翻译专用风格
    private final String webStyleKey = "web_trans_style"; // 网页翻译专用风格

    private final String textShortcutIdKey = "text_trans_shortcut_id"; // 文本翻译快捷ID
    private final String webShortcutIdKey = "web_trans_shortcut_id"; // 网页翻译快捷ID

    /**
     * The texts live only in memory; clearData nulls them but they are never written to
     * preferences.
     */
    private String sourceText;
    private String targetText;
    /**
     * selectedAiModel, both selected glossaries, enabled and selectedStyle form the unpersisted
     * pick state that clearSelectedState resets, independent of the persisted text and web fields.
     */
    private AiModel selectedAiModel;
    private Glossary selectedWebGlossary;
    private Glossary selectedTextGlossary;
    private boolean enabled;
    private String lastLanguage;
    private TranslationStyleModel selectedStyle;
    private Glossary textCustomDict;//文本翻译 自定义词典
    private Glossary textCommonDict;//文本翻译 通用词典
    private Glossary webCustomDict;//网页翻译 自定义词典
    private Glossary webCommonDict;//网页翻译 通用词典
    /**
     * Restored in the constructor through loadTextAiModel and loadWebAiModel, then kept in step
     * with storage by setTextAiModel and setWebAiModel.
     */
    private AiModel textAiModel;
    private AiModel webAiModel;
    private TranslationStyleModel textStyle;
    private TranslationStyleModel webStyle;

    // 从本地存储恢复词典、AI 模型与翻译风格
    public AppSession() {
        // Each stored JSON is parsed only when the key holds a non-empty value; an empty default
        // or a parse failure leaves the field null, and the failure is only printed, so one
        // corrupt dictionary does not stop the session from being built.
        String textCustomJson = PreferenceHelper.get(EvvaBex.getInstance().getContext(), textCustomDictKey, "");
        if (textCustomJson != null && textCustomJson.length() != 0) {
            try {
                textCustomDict = new Gson().fromJson(textCustomJson, Glossary.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String textCommonJson = PreferenceHelper.get(EvvaBex.getInstance().getContext(), textCommonDictKey, "");
        if (textCommonJson != null && textCommonJson.length() != 0) {
            try {
                textCommonDict = new Gson().fromJson(textCommonJson, Glossary.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String webCustomJson = PreferenceHelper.get(EvvaBex.getInstance().getContext(), webCustomDictKey, "");
        if (webCustomJson != null && webCustomJson.length() != 0) {
            try {
                webCustomDict = new Gson().fromJson(webCustomJson, Glossary.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String webCommonJson = PreferenceHelper.get(EvvaBex.getInstance().getContext(), webCommonDictKey, "");
        if (webCommonJson != null && webCommonJson.length() != 0) {
            try {
                webCommonDict = new Gson().fromJson(webCommonJson, Glossary.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The loaders return null for a missing key and apply no default, so on a first start both
        // models stay null until a setter runs.
        textAiModel = loadTextAiModel();
        webAiModel = loadWebAiModel();
        String textStyleJson = PreferenceHelper.get(EvvaBex.getInstance().getContext(), textStyleKey, "");
        if (textStyleJson != null && textStyleJson.length() != 0) {
            // Unlike the dictionary parses, the style parses are not inside try/catch, so an
            // exception thrown by Gson here propagates out of the constructor.
            textStyle = new Gson().fromJson(textStyleJson, TranslationStyleModel.class);
        }
        String webStyleJson = PreferenceHelper.get(EvvaBex.getInstance().getContext(), webStyleKey, "");
        if (webStyleJson != null && webStyleJson.length() != 0) {
            webStyle = new Gson().fromJson(webStyleJson, TranslationStyleModel.class);
        }
    }

    /**
     * The first call anywhere triggers the preference reads described on INSTANCE.
     */
    public static AppSession getInstance() {
        return INSTANCE;
    }

    public void setSourceText(final String sourceText) {
        this.sourceText = sourceText;
    }

    public void setSelectedAiModel(final AiModel selectedAiModel) {
        this.selectedAiModel = selectedAiModel;
    }

    public void setSelectedWebGlossary(final Glossary selectedWebGlossary) {
        this.selectedWebGlossary = selectedWebGlossary;
    }

    public void setSelectedTextGlossary(final Glossary selectedTextGlossary) {
        this.selectedTextGlossary = selectedTextGlossary;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setLastLanguage(final String lastLanguage) {
        this.lastLanguage = lastLanguage;
    }

    public void setSelectedStyle(final TranslationStyleModel selectedStyle) {
        this.selectedStyle = selectedStyle;
    }

    /**
     * Null removes the key rather than storing a value, so the next constructor run finds the
     * empty default and leaves textStyle null; otherwise the style is serialised with GsonUtils
     * and read back with Gson on the next start.
     */
    public void setTextStyle(TranslationStyleModel textStyle) {
        this.textStyle = textStyle;
        if (textStyle == null){
            PreferenceHelper.remove(EvvaBex.getInstance().getContext(), textStyleKey);
        }else {
            String json = GsonUtils.toJson(textStyle);
            PreferenceHelper.put(EvvaBex.getInstance().getContext(), textStyleKey, json);
        }
    }

    /**
     * A null argument does not empty the web model: it falls back to the repository default, and
     * only when that default is also null does saveWebAiModel remove the stored key.
     */
    public void setWebAiModel(AiModel value) {
        if (value != null) {
            this.webAiModel = value;
        } else {
            this.webAiModel = AiModelRepository.instance.getDefaultWebModel();
        }
        saveWebAiModel(this.webAiModel);

        // Sets selected on those repository web models whose value matches the current model's
        // value and clears it on the rest; TextUtils.equals treats two nulls as equal. Example:
        // current value "x" and list values "x", "y" give true, false.
        for (AiModel model : AiModelRepository.instance.getWebModels()) {
            model.setSelected(TextUtils.equals(this.webAiModel != null ? this.webAiModel.getValue() : null, model.getValue()));
        }
    }

    /**
     * Persists via dic.getJson(), like the text dictionaries. Null removes the stored value.
     */
    public void setWebCommonDict(Glossary dic) {
        this.webCommonDict = dic;
        if (dic == null){
            PreferenceHelper.remove(EvvaBex.getInstance().getContext(), webCommonDictKey);
        }else {
            PreferenceHelper.put(EvvaBex.getInstance().getContext(), webCommonDictKey, dic.getJson());
        }
    }

    /**
     * Same write-through rule as setWebCommonDict: the field changes first, then the key is put
     * with dic.getJson() or removed on null.
     */
    public void setWebCustomDict(Glossary dic) {
        this.webCustomDict = dic;
        if (dic == null){
            PreferenceHelper.remove(EvvaBex.getInstance().getContext(), webCustomDictKey);
        }else {
            PreferenceHelper.put(EvvaBex.getInstance().getContext(), webCustomDictKey, dic.getJson());
        }
    }

    public void setTargetText(final String targetText) {
        this.targetText = targetText;
    }

    public void setWebStyle(TranslationStyleModel webStyle) {
        this.webStyle = webStyle;
        if (webStyle == null) {
            PreferenceHelper.remove(EvvaBex.getInstance().getContext(), webStyleKey);
        } else {
            String json = GsonUtils.toJson(webStyle);
            PreferenceHelper.put(EvvaBex.getInstance().getContext(), webStyleKey, json);
        }
    }

    /**
     * Goes through the setters instead of nulling fields so each persisted key is removed too.
     * setTextAiModel(null) installs and stores the repository default rather than leaving the
     * model empty. The web AI model and the pick state reset by clearSelectedState are left as
     * they are.
     */
    public void clearData(){
        setTextCustomDict(null);
        setTextCommonDict(null);
        setWebCustomDict(null);
        setWebCommonDict(null);
        setTextStyle(null);
        setWebStyle(null);
        setTextAiModel(null);
        sourceText = null;
        targetText = null;
        lastLanguage = null;
    }

    /**
     * Resets only in-memory picks; nothing in preferences changes, so persisted dictionaries,
     * styles and models keep their values.
     */
    public void clearSelectedState(){
        enabled = false;
        lastLanguage = null;
        selectedTextGlossary = null;
        selectedWebGlossary = null;
        selectedAiModel = null;
        selectedStyle = null;
    }

    /**
     * Returns the cached field without rereading preferences; the debug log shows the model value
     * or null.
     */
    public AiModel getTextAiModel() {
        Logger.d("getAiMode" + (textAiModel != null ? textAiModel.getValue() : null));
        return textAiModel;
    }

    /**
     * Returns null for a missing or empty key and swallows every exception, parse failures
     * included, so a caller cannot tell a corrupt entry from an absent one.
     */
    public AiModel loadTextAiModel(){
        try {
            String json = PreferenceHelper.get(EvvaBex.getInstance().getContext(), aiModelKey, "");
            if (json != null && !json.isEmpty()) {
                return new Gson().fromJson(json, AiModel.class);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public Glossary getTextCommonDict() {
        return textCommonDict;
    }

    public Glossary getTextCustomDict() {
        return textCustomDict;
    }

    public String getSourceText() {
        return sourceText;
    }

    public AiModel getSelectedAiModel() {
        return selectedAiModel;
    }

    public Glossary getSelectedWebGlossary() {
        return selectedWebGlossary;
    }

    public Glossary getSelectedTextGlossary() {
        return selectedTextGlossary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLastLanguage() {
        return lastLanguage;
    }

    public TranslationStyleModel getSelectedStyle() {
        return selectedStyle;
    }

    public TranslationStyleModel getTextStyle() {
        return textStyle;
    }

    public AiModel getWebAiModel() {
        return webAiModel;
    }

    /**
     * Same contract as loadTextAiModel for the web key, except that only the parse sits inside the
     * try, so an exception from the preference read itself is not caught.
     */
    public AiModel loadWebAiModel(){
        String json = PreferenceHelper.get(EvvaBex.getInstance().getContext(), webAiModelKey, "");
        if (json != null) {
            try {
                if (!json.isEmpty()) {
                    return new Gson().fromJson(json, AiModel.class);
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public Glossary getWebCommonDict() {
        return webCommonDict;
    }

    public Glossary getWebCustomDict() {
        return webCustomDict;
    }

    public String getTargetText() {
        return targetText;
    }

    /** The prompt of the text translation style. */
    public TranslationStyleModel getPromptConfig() {
        // Returns the same object as getTextStyle; setWebStyle does not affect it.
        return textStyle;
    }

    public TranslationStyleModel getWebStyle() {
        return webStyle;
    }

    /**
     * Holds the static Companion field; the private constructor lets only AppSession create it.
     */
    public static final class Companion {
        private Companion() {
        }

        public AppSession getInstance() {
            return AppSession.getInstance();
        }
    }

    /**
     * Its static instance field builds the AppSession while this class initialises, which
     * AppSession's own static initialiser triggers through INSTANCE.
     */
    private static final class InstanceHolder {
        public static final InstanceHolder INSTANCE = new InstanceHolder();
        private static final AppSession instance = new AppSession();
        public AppSession getInstance() {
            return instance;
        }
    }

    /**
     * Stores the model as Gson JSON under aiModelKey or removes the key on null; any exception
     * from serialising or storing is swallowed, so a failed save leaves storage unchanged without
     * telling the caller.
     */
    public void saveTextAiModel(AiModel model){
        try {
            if (model != null) {
                String json = new Gson().toJson(model);
                PreferenceHelper.put(EvvaBex.getInstance().getContext(), aiModelKey, json);
            } else {
                PreferenceHelper.remove(EvvaBex.getInstance().getContext(), aiModelKey);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as saveTextAiModel for the web key, but without a try/catch, so exceptions reach the
     * caller.
     */
    public void saveWebAiModel(AiModel model) {
        if (model != null) {
            String json = new Gson().toJson(model);
            PreferenceHelper.put(EvvaBex.getInstance().getContext(), webAiModelKey, json);
        } else {
            PreferenceHelper.remove(EvvaBex.getInstance().getContext(), webAiModelKey);
        }
    }

    /**
     * Mirrors setWebAiModel for text translation. Null falls back to the repository's default text
     * model, the result is stored under aiModelKey, and the repository's text list has its
     * selected flags recomputed against the new value.
     */
    public void setTextAiModel(AiModel textAiModel) {
        if (textAiModel != null) {
            this.textAiModel = textAiModel;
        } else {
            this.textAiModel = AiModelRepository.instance.getDefaultTextModel();
        }
        saveTextAiModel(this.textAiModel);

        for (AiModel model : AiModelRepository.instance.getTextModels()) {
            model.setSelected(TextUtils.equals(this.textAiModel != null ? this.textAiModel.getValue() : null, model.getValue()));
        }
    }

    /**
     * Write-through setter: the field is updated before the preference write, and null removes the
     * key so the constructor later leaves textCommonDict null.
     */
    public void setTextCommonDict(Glossary dic) {
        this.textCommonDict = dic;
        if (dic == null){
            PreferenceHelper.remove(EvvaBex.getInstance().getContext(), textCommonDictKey);
        }else {
            PreferenceHelper.put(EvvaBex.getInstance().getContext(), textCommonDictKey, dic.getJson());
        }
    }

    /**
     * Same write-through rule as setTextCommonDict, using the custom-dictionary key.
     */
    public void setTextCustomDict(Glossary dic) {
        this.textCustomDict = dic;
        if (dic == null){
            PreferenceHelper.remove(EvvaBex.getInstance().getContext(), textCustomDictKey);
        }else {
            PreferenceHelper.put(EvvaBex.getInstance().getContext(), textCustomDictKey, dic.getJson());
        }
    }
}
