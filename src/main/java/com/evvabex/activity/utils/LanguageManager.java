/*
 * Holds one shared instance with the language pairs for the main, web, screen, comic and OCR
 * modes, the catalogue of supported languages and the recent-language lists, each mirrored in the
 * default SharedPreferences. The constructor restores every pair from its preference key, falling
 * back to built-in JSON, then parses the stored catalogue and seeds the recent list. It then
 * starts a background download that refills the catalogue in place and reads the speech speed and
 * voice gender. Setters write the new pair to preferences before reordering the matching recent
 * list. The OCR, comic and web option lists are built from the catalogue on first request and then
 * cached.
 */
package com.evvabex.activity.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.model.SupportingLanguage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient;
import app.core.AppInitializer;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LanguageManager {
    public static final int MAX_ITEMS = 8;

    /**
     * Static accessor that forwards to getInstance, so both routes return the same object.
     */
    public static final Companion COMPANION = new Companion(null);
    /**
     * Building the single instance reads strings and preferences through
     * AppInitializer.getContext(), so the class needs that context to exist before it is first
     * used.
     */
    private static final LanguageManager INSTANCE = InstanceHolder.INSTANCE.getInstance();

    public static final LanguageManager getInstance() {
        return INSTANCE;
    }

    public static final class Companion {
        public static LanguageManager getInstance() {
            return LanguageManager.getInstance();
        }

        private Companion() {
        }

        /**
         * The marker argument is ignored; this only delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    /**
     * Holds the only LanguageManager built through this path; its static fields are initialised
     * when INSTANCE above first asks for them.
     */
    private static final class InstanceHolder {
        public static final InstanceHolder INSTANCE = new InstanceHolder();
        private static final LanguageManager instance = new LanguageManager();

        private InstanceHolder() {
        }

        public final LanguageManager getInstance() {
            return instance;
        }
    }

    /**
     * Current voice gender, read from voice_gender and written back by setGender; starts as
     * femaleGender.
     */
    private String gender;
    private final String femaleGender;
    private String maleGender;
    private List languageBuffer;
    private SharedPreferences preferences;
    /**
     * Speech speed label: slow, default or fast, derived from the tts_speed preference in the
     * constructor.
     */
    private String speed;
    /**
     * Built-in Chinese and English entries that serve as preference defaults for several pairs.
     */
    private final String zhLanguageJson;
    private final String enLanguageJson;

    /**
     * Main translation pair, stored under languageMode_l1 and languageMode_l2; getLanguageModeKey
     * joins their codes.
     */
    private CLanguage languageMode1;
    private CLanguage languageMode2;
    /**
     * Recent languages of the main mode, persisted as recentlyLanguageList and replaced by the
     * remote refresh when it finds the zh, en and ja entries.
     */
    private List recentLanguages;
    /**
     * Catalogue of every supported language; the remote refresh clears and refills this same list
     * object, so references already handed out see the new entries.
     */
    private List supportingLanguages;

    /**
     * Web pair; the first language defaults to automatic detection with code auto, the second to
     * Chinese.
     */
    private CLanguage webLanguage1;
    private CLanguage webLanguage2;
    private List webRecentLanguages;

    /**
     * Screen pair, defaulting to English source and Chinese target.
     */
    private CLanguage screenLanguage1;
    private CLanguage screenLanguage2;
    /**
     * Comic pair, defaulting to Japanese source and the Chinese entry without abbreviation as
     * target.
     */
    private CLanguage comicLanguage1;
    private CLanguage comicLanguage2;

    /**
     * Comic-capable subset of the catalogue, filled once by getComicSupportedLanguages.
     */
    private List comicSupportedLanguages;

    /**
     * OCR-capable subset of the catalogue; it and the OCR recent list below are filled by their
     * getters on first use.
     */
    private List ocrLanguages;
    private List ocrRecentLanguages;
    private final String zhAccentLanguageJson;
    private final String jaLanguageJson;
    /**
     * Cached choices for the web source picker: auto first, then two recent web languages.
     */
    private List webLanguageOptions;

    public LanguageManager() {
        String defaultSpeed = "default";

        speed = defaultSpeed;
        femaleGender = "female";
        maleGender = "male";
        gender = femaleGender;
        // The Chinese entry takes its display names from string resources, so it follows the app
        // locale while its codes stay zh and zh-CN.
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{ \"language_name\": \"");
        jsonBuilder.append(AppInitializer.getContext().getString(R.string.language_zh));
        jsonBuilder.append("\", \"language_code\": \"zh\",\"accent_name\": \"");
        jsonBuilder.append(AppInitializer.getContext().getString(R.string.mandarin));
        jsonBuilder.append("\",\"abbreviation\":\"\u4e2d\", \"accent_value\": \"zh-CN\"}");
        zhLanguageJson = jsonBuilder.toString();
        jsonBuilder = new StringBuilder();
        jsonBuilder.append("{ \"language_name\": \"");
        jsonBuilder.append(AppInitializer.getContext().getString(R.string.language_en));
        jsonBuilder.append("\", \"language_code\": \"en\",\"accent_name\": \"American\", \"abbreviation\":\"\u82f1\",\"accent_value\": \"en-US\"}");
        enLanguageJson = jsonBuilder.toString();
        // Defaults are set before the try so every pair is non-null even if reading preferences
        // throws.
        languageMode1 = new CLanguage(zhLanguageJson);
        languageMode2 = new CLanguage(enLanguageJson);
        webLanguage1 = new CLanguage("{ \"language_name\": \"\u81ea\u52a8\u8bc6\u522b\", \"language_code\": \"auto\",\"accent_name\": \"\", \"accent_value\": \"\"}");
        webLanguage2 = new CLanguage(zhLanguageJson);
        jaLanguageJson = "{\"language_name\":\"\u65e5\u8bed\",\"language_code\":\"ja\",\"abbreviation\":\"\u65e5\",\"support_ocr\":\"true\",\"accent\":[{\"name\":\"\u65e5\u8bed\",\"value\":\"ja-JP\"}]}";
        jsonBuilder = new StringBuilder();
        jsonBuilder.append("{ \"language_name\": \"");
        jsonBuilder.append(AppInitializer.getContext().getString(R.string.language_zh));
        jsonBuilder.append("\", \"language_code\": \"zh\",\"accent_name\": \"");
        jsonBuilder.append(AppInitializer.getContext().getString(R.string.mandarin));
        jsonBuilder.append("\", \"accent_value\": \"zh-CN\"}");
        // Same Chinese entry without the abbreviation field; used as the comic target default.
        zhAccentLanguageJson = jsonBuilder.toString();
        webLanguageOptions = new ArrayList();
        webRecentLanguages = new ArrayList();
        supportingLanguages = new ArrayList();
        recentLanguages = new ArrayList();
        ocrLanguages = new ArrayList();
        ocrRecentLanguages = new ArrayList();
        // Preferences must be set here because every step in the try below reads from them.
        preferences = SdkUtil.getDefaultSharedPreference(AppInitializer.getContext());
        comicLanguage1 = new CLanguage("{\"language_name\":\"\u65e5\u8bed\",\"language_code\":\"ja\",\"abbreviation\":\"\u65e5\",\"support_ocr\":\"true\",\"accent\":[{\"name\":\"\u65e5\u8bed\",\"value\":\"ja-JP\"}]}");
        comicLanguage2 = new CLanguage(zhAccentLanguageJson);
        comicSupportedLanguages = new ArrayList();
        languageBuffer = new ArrayList();
        screenLanguage1 = new CLanguage(zhLanguageJson);
        screenLanguage2 = new CLanguage(enLanguageJson);
        String supportingLanguagesJson;
        // Any exception from here on reaches the outer catch, which logs it and skips every
        // remaining step; pairs keep whatever was assigned so far.
        try {
            String languageMode1Json = preferences.getString("languageMode_l1", zhLanguageJson);
            String languageMode2Json = preferences.getString("languageMode_l2", enLanguageJson);
            languageMode1 = new CLanguage(languageMode1Json);
            languageMode2 = new CLanguage(languageMode2Json);
            String webLanguage1Json = preferences.getString("webLanguage_l1", "");
            // The web pair is restored only when a first language was saved; otherwise both keep
            // their defaults, auto and Chinese.
            if (!TextUtils.isEmpty(webLanguage1Json)) {
                webLanguage1 = new CLanguage(webLanguage1Json);
                String webLanguage2Json = preferences.getString("webLanguage_l2", zhLanguageJson);
                webLanguage2 = new CLanguage(webLanguage2Json);
            }

            String comicLanguage1Json = preferences.getString("comicLanguageMode_l1", "{\"language_name\":\"\u65e5\u8bed\",\"language_code\":\"ja\",\"abbreviation\":\"\u65e5\",\"support_ocr\":\"true\",\"accent\":[{\"name\":\"\u65e5\u8bed\",\"value\":\"ja-JP\"}]}");
            String comicLanguage2Json = preferences.getString("comicLanguageMode_l2", zhAccentLanguageJson);
            comicLanguage1 = new CLanguage(comicLanguage1Json);
            comicLanguage2 = new CLanguage(comicLanguage2Json);
            String screenLanguage1Json = preferences.getString("screenLanguageMode_l1", enLanguageJson);
            String screenLanguage2Json = preferences.getString("screenLanguageMode_l2", zhLanguageJson);
            screenLanguage1 = new CLanguage(screenLanguage1Json);
            screenLanguage2 = new CLanguage(screenLanguage2Json);
            String supportingLanguagesFallback = "[{\"language_name\":\"\u4e2d\u6587(\u7b80\u4f53\uff09\",\"language_code\":\"zh\",\"abbreviation\":\"\u4e2d(\u7b80)\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u666e\u901a\u8bdd\",\"value\":\"zh-CN\"},{\"name\":\"\u7ca4\u8bed\",\"value\":\"yue-CN\"},{\"name\":\"\u6cb3\u5357\u8bdd\",\"value\":\"zh-CN-henan\"},{\"name\":\"\u56db\u5ddd\u8bdd\",\"value\":\"zh-CN-sichuan\"}]},{\"language_name\":\"\u4e2d\u6587(\u7e41\u4f53\uff09\",\"language_code\":\"zh-Hant\",\"abbreviation\":\"\u4e2d(\u7e41)\",\"support_ocr\":\"false\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u666e\u901a\u8bdd\",\"value\":\"zh-CN\"},{\"name\":\"\u7ca4\u8bed\",\"value\":\"yue-CN\"},{\"name\":\"\u6cb3\u5357\u8bdd\",\"value\":\"zh-CN-henan\"},{\"name\":\"\u56db\u5ddd\u8bdd\",\"value\":\"zh-CN-sichuan\"}]},{\"language_name\":\"\u82f1\u8bed\",\"language_code\":\"en\",\"abbreviation\":\"\u82f1\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u7f8e\u5f0f\u82f1\u8bed\",\"value\":\"en-US\"},{\"name\":\"\u82f1\u5f0f\u82f1\u8bed\",\"value\":\"en-GB\"},{\"name\":\"\u6fb3\u5927\u5229\u4e9a\u82f1\u8bed\",\"value\":\"en-AU\"},{\"name\":\"\u52a0\u62ff\u5927\u82f1\u8bed\",\"value\":\"en-CA\"},{\"name\":\"\u5370\u5ea6\u82f1\u8bed\",\"value\":\"en-IN\"}]},{\"language_name\":\"\u65e5\u8bed\",\"language_code\":\"ja\",\"abbreviation\":\"\u65e5\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u65e5\u8bed\",\"value\":\"ja-JP\"}]},{\"language_name\":\"\u97e9\u8bed\",\"language_code\":\"ko\",\"abbreviation\":\"\u97e9\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u97e9\u8bed\",\"value\":\"ko-KR\"}]},{\"language_name\":\"\u4fc4\u8bed\",\"language_code\":\"ru\",\"abbreviation\":\"\u4fc4\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u4fc4\u8bed\",\"value\":\"ru-RU\"}]},{\"language_name\":\"\u6cd5\u8bed\",\"language_code\":\"fr\",\"abbreviation\":\"\u6cd5\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u6cd5\u8bed\",\"value\":\"fr-FR\"}]},{\"language_name\":\"\u5fb7\u8bed\",\"language_code\":\"de\",\"abbreviation\":\"\u5fb7\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u5fb7\u8bed\",\"value\":\"de-DE\"}]},{\"language_name\":\"\u897f\u73ed\u7259\u8bed\",\"language_code\":\"es\",\"abbreviation\":\"\u897f\",\"support_ocr\":\"true\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u897f\u73ed\u7259\u8bed\",\"value\":\"es-ES\"}]},{\"language_name\":\"\u632a\u5a01\u8bed\",\"language_code\":\"nn\",\"abbreviation\":\"\u632a\",\"support_ocr\":\"true\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u632a\u5a01\u8bed\",\"value\":\"nn\"}]},{\"language_name\":\"\u8d8a\u5357\u8bed\",\"language_code\":\"vi\",\"abbreviation\":\"\u8d8a\",\"support_ocr\":\"false\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u8d8a\u5357\u8bed\",\"value\":\"vi-VN\"}]},{\"language_name\":\"\u6cf0\u8bed\",\"language_code\":\"th\",\"abbreviation\":\"\u6cf0\",\"support_ocr\":\"false\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u6cf0\u8bed\",\"value\":\"th-TH\"}]},{\"language_name\":\"\u571f\u8033\u5176\u8bed\",\"language_code\":\"tr\",\"abbreviation\":\"\u571f\",\"support_ocr\":\"true\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u571f\u8033\u5176\u8bed\",\"value\":\"tr-TR\"}]},{\"language_name\":\"\u8461\u8404\u7259\u8bed\",\"language_code\":\"pt\",\"abbreviation\":\"\u8461\",\"support_ocr\":\"true\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u8461\u8404\u7259\u8bed\",\"value\":\"pt-PT\"}]},{\"language_name\":\"\u6ce2\u5170\u8bed\",\"language_code\":\"pl\",\"abbreviation\":\"\u6ce2\",\"support_ocr\":\"true\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u6ce2\u5170\u8bed\",\"value\":\"pl-PL\"}]},{\"language_name\":\"\u610f\u5927\u5229\u8bed\",\"language_code\":\"it\",\"abbreviation\":\"\u610f\",\"support_ocr\":\"true\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u610f\u5927\u5229\u8bed\",\"value\":\"it-IT\"}]},{\"language_name\":\"\u5370\u5c3c\u8bed\",\"language_code\":\"id\",\"abbreviation\":\"\u5370\u5c3c\",\"support_ocr\":\"false\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u5370\u5c3c\u8bed\",\"value\":\"id-ID\"}]},{\"language_name\":\"\u5e0c\u814a\u8bed\",\"language_code\":\"el\",\"abbreviation\":\"\u5e0c\",\"support_ocr\":\"false\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u5e0c\u814a\u8bed\",\"value\":\"el-GR\"}]},{\"language_name\":\"\u65af\u74e6\u5e0c\u91cc\u8bed\",\"language_code\":\"sw\",\"abbreviation\":\"\u65af\u74e6\",\"support_ocr\":\"false\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u65af\u74e6\u5e0c\u91cc\u8bed\uff08\u80af\u5c3c\u4e9a\uff09\",\"value\":\"sw-KE\"}]},{\"language_name\":\"\u963f\u62c9\u4f2f\u8bed\",\"language_code\":\"ar\",\"abbreviation\":\"\u963f\",\"support_ocr\":\"true\",\"support_comic\":\"false\",\"accent\":[{\"name\":\"\u963f\u62c9\u4f2f\u8bed\uff08\u963f\u8054\u914b\uff09\",\"value\":\"ar-AE\"}]}]";
            // Stored catalogue text, or the built-in catalogue when nothing has been saved yet.
            supportingLanguagesJson = preferences.getString("supportingLanguageList", supportingLanguagesFallback);
            try {
                // An empty stored string gives an empty catalogue.
                if (TextUtils.isEmpty(supportingLanguagesJson)) {
                    supportingLanguages = new ArrayList();
                } else {
                    JsonElement root = JsonParser.parseString(supportingLanguagesJson);
                    if (root.isJsonObject()) {
                        // lists keyed by UI language: prefer the current one, then zh, en, or the first entry
                        String currentLang = AppInitializer.getContext().getResources().getConfiguration().locale.getLanguage();
                        JsonObject topObj = root.getAsJsonObject();
                        String arrayJson = "[]";
                        // Example: with UI language fr and keys zh and en, the zh array is used;
                        // with only a ja key, the first entry of the object is taken.
                        if (topObj.has(currentLang)) {
                            arrayJson = topObj.get(currentLang).toString();
                        } else if (topObj.has("zh")) {
                            arrayJson = topObj.get("zh").toString();
                        } else if (topObj.has("en")) {
                            arrayJson = topObj.get("en").toString();
                        } else {
                            Set entrySet = topObj.entrySet();
                            Map.Entry entry = (Map.Entry) CollectionsKt.firstOrNull((Iterable) entrySet);
                            if (entry != null) {
                                JsonElement entryJson = (JsonElement) entry.getValue();
                                if (entryJson != null) {
                                    arrayJson = entryJson.toString();
                                    if (arrayJson == null) {
                                        arrayJson = "[]";
                                    }
                                }
                            }
                        }

                        supportingLanguages = new Gson().fromJson(arrayJson, (new LanguageMapTypeToken()).getType());
                    } else if (root.isJsonArray()) {
                        supportingLanguages = (new Gson()).fromJson(supportingLanguagesJson, (new LanguageArrayTypeToken()).getType());
                    } else {
                        supportingLanguages = new ArrayList();
                    }
                }
            } catch (Exception e) {
                // After a parse failure the catalogue falls back to a short built-in list of zh,
                // en and ja; if that also fails it is empty.
                Logger.e("LanguageManager", "\u89e3\u6790 supportingLanguageList \u5931\u8d25: " + e.getMessage());

                try {
                    supportingLanguages = (new Gson()).fromJson("[{\"language_name\":\"\u4e2d\u6587(\u7b80\u4f53\uff09\",\"language_code\":\"zh\",\"abbreviation\":\"\u4e2d(\u7b80)\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u666e\u901a\u8bdd\",\"value\":\"zh-CN\"},{\"name\":\"\u7ca4\u8bed\",\"value\":\"yue-CN\"},{\"name\":\"\u6cb3\u5357\u8bdd\",\"value\":\"zh-CN-henan\"},{\"name\":\"\u56db\u5ddd\u8bdd\",\"value\":\"zh-CN-sichuan\"}]},{\"language_name\":\"\u82f1\u8bed\",\"language_code\":\"en\",\"abbreviation\":\"\u82f1\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u7f8e\u5f0f\u82f1\u8bed\",\"value\":\"en-US\"},{\"name\":\"\u82f1\u5f0f\u82f1\u8bed\",\"value\":\"en-GB\"}]},{\"language_name\":\"\u65e5\u8bed\",\"language_code\":\"ja\",\"abbreviation\":\"\u65e5\",\"support_ocr\":\"true\",\"support_comic\":\"true\",\"accent\":[{\"name\":\"\u65e5\u8bed\",\"value\":\"ja-JP\"}]}]", (new DefaultLanguageListTypeToken()).getType());
                } catch (Exception fe) {
                    Logger.e("LanguageManager", "\u89e3\u6790\u9ed8\u8ba4\u8bed\u8a00\u5217\u8868\u4e5f\u5931\u8d25: " + fe.getMessage());
                    supportingLanguages = new ArrayList();
                }
            }

            // With no saved recent list the first three catalogue entries seed it; from the
            // built-in catalogue that is zh, zh-Hant and en. Fewer than three entries make get
            // throw, and the outer catch then skips the download and the speech settings.
            String recentLangList = preferences.getString("recentlyLanguageList", "");
            if (TextUtils.isEmpty(recentLangList)) {
                for (int index = 0; index < 3; ++index) {
                    recentLanguages.add(supportingLanguages.get(index));
                }
            } else {
                // A saved list replaces the list object instead of filling the one created above.
                recentLanguages = (new Gson()).fromJson(recentLangList, (new RecentLanguageListTypeToken()).getType());
            }

            // The download runs in the background and the constructor does not wait for it, so
            // callers see the catalogue read above until a response arrives; failures are ignored.
            ApiClient.getInstance().newGetCall(UrlManager.Companion.getInstance().getSupportingLanguagesUrl()).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // A non-successful response changes nothing.
                        if (response.isSuccessful()) {
                            // The response object is keyed by UI language with a language key as
                            // fallback; either value is the JSON text of an array.
                            String currentLang = AppInitializer.getContext().getResources().getConfiguration().locale.getLanguage();
                            ResponseBody body = response.body();
                            String responseBody = body.string();
                            JSONObject jsonObj = new JSONObject(responseBody);
                            String languageJson;
                            if (jsonObj.has(currentLang)) {
                                languageJson = jsonObj.getString(currentLang);
                            } else {
                                languageJson = jsonObj.getString("language");
                            }

                            List remoteLanguages = (new Gson()).fromJson(languageJson, (new RemoteLanguageListTypeToken()).getType());
                            // An empty remote list leaves the catalogue and preferences untouched.
                            if (remoteLanguages.size() > 0) {
                                // Clearing and refilling keeps the same list object; this runs on
                                // the HTTP callback thread, not the caller's.
                                LanguageManager.this.getSupportingLanguages().clear();
                                LanguageManager.this.getSupportingLanguages().addAll(remoteLanguages);
                                SharedPreferences.Editor editor = LanguageManager.this.getPreferences().edit();
                                // The raw array text is saved so the next start parses it through
                                // the array branch of the constructor.
                                editor.putString("supportingLanguageList", languageJson);
                                editor.commit();
                                Log.e("translate", languageJson);
                                // Collects the zh, en and ja entries in catalogue order; the
                                // recent list is replaced only when more than two are found, for
                                // example all three.
                                List defaultLanguages = new ArrayList();

                                for (SupportingLanguage item : LanguageManager.this.getSupportingLanguages()) {
                                    if (item.getLanguage_code().equals("zh") || item.getLanguage_code().equals("en") || item.getLanguage_code().equals("ja")) {
                                        defaultLanguages.add(item);
                                    }
                                }

                                if (defaultLanguages.size() > 2) {
                                    LanguageManager.this.getRecentLanguages().clear();
                                    LanguageManager.this.getRecentLanguages().addAll(defaultLanguages);
                                }
                            }

                            return;
                        }
                    } catch (Exception e) {
                        // Parse errors, including a missing language key, are only logged.
                        Log.e("translate", e.toString());
                    }

                }
            });
            // Maps the stored speed value onto a label: 60 gives slow, 75 default and 90 fast. A
            // non-numeric value throws into the outer catch, leaving speed default and gender
            // female.
            String speedStr = preferences.getString("tts_speed", "75");
            int speedValue = Integer.parseInt(speedStr);
            if (speedValue < 75) {
                speed = "slow";
            } else {
                speed = "default";
                if (speedValue > 75) {
                    speed = "fast";
                }
            }

            String genderStr = preferences.getString("voice_gender", femaleGender);
            gender = genderStr;
        } catch (Exception e) {
            Logger.d(e.toString());
        }

    }

    // moves the chosen pair to the front of the recent list and keeps the first three entries
    private final void updateRecentList(List source, List recentList,
                                        CLanguage lang1, CLanguage lang2, String key,
                                        SharedPreferences.Editor editor) throws JSONException {
        // Example: recent [zh, en, ja], pair (ko, zh), catalogue listing zh before ko: the first
        // loop leaves [en, ja], the second inserts zh then ko at the front giving [ko, zh, en,
        // ja], and the first three [ko, zh, en] are kept.
        List tmpList = new ArrayList();

        int i;
        for (Object item : recentList) {
            SupportingLanguage lang = (SupportingLanguage) item;
            if (!TextUtils.equals(lang.getLanguage_code(), lang1.getLanguage_code())
                    && !TextUtils.equals(lang.getLanguage_code(), lang2.getLanguage_code())) {
                tmpList.add(lang);
            }
        }

        // Each match goes to index 0, so the pair ends up in reverse catalogue order, not in
        // lang1, lang2 order.
        for (SupportingLanguage lang : (List<SupportingLanguage>) source) {
            if (TextUtils.equals(lang.getLanguage_code(), lang1.getLanguage_code()) || TextUtils.equals(lang.getLanguage_code(), lang2.getLanguage_code())) {
                tmpList.add(0, lang);
            }
        }

        // The loop below needs at least three entries in tmpList; with fewer, get throws after the
        // list was cleared and partly refilled, the write below is skipped, and the exception
        // reaches the caller's catch.
        recentList.clear();

        for (i = 0; i < 3; ++i) {
            recentList.add(tmpList.get(i));
        }

        // Stored through Gson under the given key, which the matching getter reads back on a later
        // start.
        JSONArray recentArray = new JSONArray((new Gson()).toJson(recentList));
        editor.putString(key, recentArray.toString());
        editor.commit();
    }

    /**
     * Keeps one earlier recent language and appends the chosen pair in catalogue order. Example:
     * recent [zh, en, ja], pair (ko, zh): en is the first entry outside the pair, so the list
     * becomes [en], then zh and ko are appended, giving [en, zh, ko].
     */
    private final void updateRecentLanguages(SharedPreferences.Editor editor, CLanguage language1, CLanguage language2) throws JSONException {
        for (SupportingLanguage supportingLanguage : (List<SupportingLanguage>) recentLanguages) {
            if (!TextUtils.equals(supportingLanguage.getLanguage_code(), language1.getLanguage_code())
                    && !TextUtils.equals(supportingLanguage.getLanguage_code(), language2.getLanguage_code())) {
                // The break right after clearing means the loop's iterator is not touched again;
                // if every entry belongs to the pair nothing is cleared and the pair is appended
                // after the existing entries.
                recentLanguages.clear();
                recentLanguages.add(supportingLanguage);
                break;
            }
        }

        for (SupportingLanguage supportingLanguage : (List<SupportingLanguage>) supportingLanguages) {
            if (TextUtils.equals(supportingLanguage.getLanguage_code(), language1.getLanguage_code())
                    || TextUtils.equals(supportingLanguage.getLanguage_code(), language2.getLanguage_code())) {
                recentLanguages.add(supportingLanguage);
            }
        }

        // Written under recentlyLanguageList, the key the constructor reads.
        JSONArray recentArray = new JSONArray((new Gson()).toJson(recentLanguages));
        editor.putString("recentlyLanguageList", recentArray.toString());
        editor.commit();
    }

    public final CLanguage getWebLanguage1() {
        return webLanguage1;
    }

    public final CLanguage getWebLanguage2() {
        return webLanguage2;
    }

    /**
     * Example: automatic detection to Chinese gives auto2zh.
     */
    public final String getWebLanguagePair() {
        String sourceCode = webLanguage1.getLanguage_code();
        return sourceCode + "2" + webLanguage2.getLanguage_code();
    }

    /**
     * Built once and reused until setWebLanguage clears it; the result is auto followed by the
     * first two web recent languages, for example [auto, zh, zh-Hant].
     */
    public final List getWebLanguageOptions() {
        try {
            if (webLanguageOptions.size() < 1) {
                // Ensures webRecentLanguages is loaded, since the loop reads from it.
                getWebRecentLanguages();
                // With fewer than two recent languages get throws and the empty catch returns the
                // partial list without the auto entry; because it is then non-empty it is not
                // rebuilt later.
                for (int index = 0; index < 2; ++index) {
                    webLanguageOptions.add(webRecentLanguages.get(index));
                }
                // automatic detection is always offered first
                SupportingLanguage autoLanguage = new SupportingLanguage();
                autoLanguage.setLanguage_code("auto");
                autoLanguage.setLanguage_name(AppInitializer.getContext().getString(R.string.language_auto));
                webLanguageOptions.add(0, autoLanguage);
            }
        } catch (Exception e) {
        }
        return webLanguageOptions;
    }

    public final List getSupportingLanguageList() {
        return supportingLanguages;
    }

    /**
     * Loaded only while empty: from webRecentlyLanguageList when saved, else the first three
     * catalogue entries. Loading from preferences replaces the list object, so references returned
     * earlier do not see it; errors are swallowed and the list is returned as it stands.
     */
    public final List getWebRecentLanguages() {
        try {
            if (webRecentLanguages.size() < 1) {
                String recentLangList = preferences.getString("webRecentlyLanguageList", "");
                if (TextUtils.isEmpty(recentLangList)) {
                    for (int index = 0; index < 3; ++index) {
                        webRecentLanguages.add(supportingLanguages.get(index));
                    }
                } else {
                    webRecentLanguages = (new Gson()).fromJson(recentLangList, (new WebRecentLanguageListTypeToken()).getType());
                }
            }
        } catch (Exception e) {
        }

        return webRecentLanguages;
    }

    /**
     * Changes the label in memory only; tts_speed in preferences is not touched.
     */
    public final void setSpeed(String value) {
        speed = value;
    }

    public final void setGender(String gender) {
        this.gender = gender;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("voice_gender", gender);
        editor.commit();
    }

    /**
     * Writes the OCR pair under ocrLanguage_l1 and ocrLanguage_l2, which getSavedOcrLanguages
     * reads, then reorders the OCR recent list with the OCR subset as source. Nothing happens
     * until getOcrLanguages has filled ocrLanguages, and the merge starts from ocrRecentLanguages
     * as held in memory, which getOcrRecentLanguages fills.
     */
    public final void setOcrLanguage(CLanguage cLanguage1, CLanguage cLanguage2) {
        try {
            if (ocrLanguages.size() >= 1) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ocrLanguage_l1", cLanguage1.toJSONString());
                editor.putString("ocrLanguage_l2", cLanguage2.toJSONString());
                editor.commit();
                this.updateRecentList(ocrLanguages, ocrRecentLanguages, cLanguage1, cLanguage2, "OcrRecentlyLanguageList", editor);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Updates and persists the comic pair; no recent list is kept for it.
     */
    public final void setComicLanguage(CLanguage cLanguage1, CLanguage cLanguage2) {
        try {
            comicLanguage1 = cLanguage1;
            comicLanguage2 = cLanguage2;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("comicLanguageMode_l1", comicLanguage1.toJSONString());
            editor.putString("comicLanguageMode_l2", comicLanguage2.toJSONString());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The pair is committed before the recent list is updated, so it stays saved even if
     * updateRecentLanguages throws.
     */
    public final void setLanguageMode(CLanguage cLanguage1, CLanguage cLanguage2) {
        try {
            languageMode1 = cLanguage1;
            languageMode2 = cLanguage2;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("languageMode_l1", languageMode1.toJSONString());
            editor.putString("languageMode_l2", languageMode2.toJSONString());
            editor.commit();
            this.updateRecentLanguages(editor, cLanguage1, cLanguage2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates and persists the screen pair; no recent list is kept for it.
     */
    public final void setScreenLanguage(CLanguage cLanguage1, CLanguage cLanguage2) {
        try {
            screenLanguage1 = cLanguage1;
            screenLanguage2 = cLanguage2;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("screenLanguageMode_l1", screenLanguage1.toJSONString());
            editor.putString("screenLanguageMode_l2", screenLanguage2.toJSONString());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Persists the pair, reorders the web recent list with the full catalogue as source, then
     * clears the cached options so getWebLanguageOptions rebuilds them; if the reorder throws, the
     * clear is skipped.
     */
    public final void setWebLanguage(CLanguage cLanguage1, CLanguage cLanguage2) {
        try {
            webLanguage1 = cLanguage1;
            webLanguage2 = cLanguage2;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("webLanguage_l1", webLanguage1.toJSONString());
            editor.putString("webLanguage_l2", webLanguage2.toJSONString());
            editor.commit();
            this.updateRecentList(supportingLanguages, webRecentLanguages, cLanguage1, cLanguage2, "webRecentlyLanguageList", editor);
            webLanguageOptions.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final CLanguage getComicLanguage1() {
        return comicLanguage1;
    }

    public final CLanguage getComicLanguage2() {
        return comicLanguage2;
    }

    /**
     * Filtered from the catalogue on the first call with an empty cache; a later catalogue refresh
     * does not rebuild it.
     */
    public final List getComicSupportedLanguages() {
        if (comicSupportedLanguages.size() < 1) {
            Iterator iterator = supportingLanguages.iterator();

            while (iterator.hasNext()) {
                SupportingLanguage item = (SupportingLanguage) iterator.next();
                if (item.isSupportComic()) {
                    comicSupportedLanguages.add(item);
                }
            }
        }

        return comicSupportedLanguages;
    }

    public final CLanguage getLanguageMode1() {
        return languageMode1;
    }

    public final CLanguage getLanguageMode2() {
        return languageMode2;
    }

    public final List<SupportingLanguage> getSupportingLanguages() {
        return supportingLanguages;
    }

    /**
     * Returns a new CLanguage built from the first catalogue entry whose code matches; null or
     * empty input, or no match, gives null.
     */
    public final CLanguage getLanguageByCode(String languageCode) {
        if (languageCode == null || languageCode.length() == 0) {
            return null;
        } else {
            Iterator iterator = supportingLanguages.iterator();

            while (iterator.hasNext()) {
                SupportingLanguage item = (SupportingLanguage) iterator.next();
                String itemCode = item.getLanguage_code();
                if (TextUtils.equals(itemCode, languageCode)) {
                    return new CLanguage(item);
                }
            }

            return null;
        }
    }

    /**
     * Prefers the accent of the current main pair, then the first accent listed in the catalogue.
     * Example: with the default pair, en gives en-US from languageMode2, while ja gives the first
     * catalogue accent, ja-JP.
     */
    public final String getAccentValue(String language) {
        try {
            if (TextUtils.equals(language, languageMode1.getLanguage_code())) {
                return languageMode1.getAccent_value();
            }

            if (TextUtils.equals(language, languageMode2.getLanguage_code())) {
                return languageMode2.getAccent_value();
            }

            Iterator iterator = supportingLanguages.iterator();

            while (iterator.hasNext()) {
                SupportingLanguage item = (SupportingLanguage) iterator.next();
                String itemCode = item.getLanguage_code();
                if (TextUtils.equals(language, itemCode)) {
                    // An entry with no accents throws here and the method returns the empty
                    // string.
                    return item.getAccent().get(0).getValue();
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Reads the pair saved by setOcrLanguage, defaulting to Chinese then English.
     */
    public final CLanguage[] getSavedOcrLanguages() {
        String ocrJson1 = preferences.getString("ocrLanguage_l1", zhLanguageJson);
        String ocrJson2 = preferences.getString("ocrLanguage_l2", enLanguageJson);
        return new CLanguage[]{new CLanguage(ocrJson1), new CLanguage(ocrJson2)};
    }

    /**
     * Loaded only while empty: from OcrRecentlyLanguageList when saved, else the first three
     * OCR-capable languages, which calls getOcrLanguages and so fills that cache too. Errors are
     * swallowed and the list is returned as it stands.
     */
    public final List getOcrRecentLanguages() {
        try {
            if (ocrRecentLanguages.size() < 1) {
                String recentLangList = preferences.getString("OcrRecentlyLanguageList", "");
                if (TextUtils.isEmpty(recentLangList)) {
                    for (int index = 0; index < 3; ++index) {
                        ocrRecentLanguages.add(getOcrLanguages().get(index));
                    }
                } else {
                    ocrRecentLanguages = new Gson().fromJson(recentLangList, new OcrRecentLanguageListTypeToken().getType());
                }
            }
        } catch (Exception e) {
        }

        return ocrRecentLanguages;
    }

    /**
     * Filtered from the catalogue on the first call with an empty cache; setOcrLanguage acts only
     * once this has produced at least one entry.
     */
    public final List getOcrLanguages() {
        if (ocrLanguages.size() < 1) {
            Iterator iterator = supportingLanguages.iterator();

            while (iterator.hasNext()) {
                SupportingLanguage supportingLanguage = (SupportingLanguage) iterator.next();
                if (supportingLanguage.isSupportOCR()) {
                    ocrLanguages.add(supportingLanguage);
                }
            }
        }

        return ocrLanguages;
    }

    public final List getRecentLanguages() {
        return recentLanguages;
    }

    public final CLanguage getScreenLanguage1() {
        return screenLanguage1;
    }

    public final CLanguage getScreenLanguage2() {
        return screenLanguage2;
    }

    public final SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Example: the default pair Chinese to English gives zh2en.
     */
    public final String getLanguageModeKey() {
        return languageMode1.getLanguage_code() + "2" + languageMode2.getLanguage_code();
    }

    public final String getSpeed() {
        return speed;
    }

    public final String getGender() {
        return gender;
    }

    public final String getFemaleGender() {
        return femaleGender;
    }

    public final String getMaleGender() {
        return maleGender;
    }
}
