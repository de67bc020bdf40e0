/*
 * Keeps one process-wide map of string-valued settings for speech recognition, translation,
 * text-to-speech, document polling and timing. The first constructor call creates the map and
 * fills it with defaults; later constructions leave it untouched. The static getters parse the
 * stored strings on each call and return null until some instance has been built.
 * loadFromPreferences and setValue overwrite entries afterwards, so readers see whichever value
 * was written last.
 */
package com.evvabex.activity.common;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AppSettings {
    /**
     * Raw map shared by every instance; it stays null until the first construction, and the static
     * methods test for that null.
     */
    private static Map values = null;

    /**
     * Only the first instance loads defaults, so building another one later does not reset values
     * changed through setValue or loadFromPreferences.
     */
    public AppSettings() {
        if (values == null) {
            values = new HashMap<>();
            loadDefaults();
        }
    }

    public static Long getLong(String key) {
        if (values == null) {
            return null;
        }
        // A missing key gives parseLong a null and throws NumberFormatException instead of
        // returning null; for example "observer_timeout" yields 3000L.
        return Long.parseLong((String) values.get(key));
    }

    public static Double getDouble(String key) {
        if (values == null) {
            return null;
        }
        // Unlike the other parsers, parseDouble throws NullPointerException for a missing key; for
        // example "translation_asr_similary" yields 0.6.
        return Double.parseDouble((String)values.get(key));
    }

    public static String getString(String key) {
        if (values == null) {
            return null;
        }
        // Returns the raw string, or null for a key that was never stored.
        return (String) values.get(key);
    }

    public static Integer getInt(String key) {
        if (values == null) {
            return null;
        }
        // Integer.valueOf throws NumberFormatException for a missing key or a non-numeric value;
        // "tts_speed" yields 75 unless preferences replaced it.
        return Integer.valueOf((String) values.get(key));
    }

    private void loadTokenDefaults() {
        values.put("translate_token", "YOUR_TRANSLATE_TOKEN");
        values.put("microsoft_access_token", "https://api.cognitive.microsoft.com/sts/v1.0/issueToken");
        values.put("microsoft_synthesize", "https://speech.platform.bing.com/synthesize");
    }

    private void loadSpeechDefaults() {
        values.put("zhKey", "YOUR_ZH_ASR_KEY");
        values.put("zhDomain","iat");
        values.put("zhAccent","mandarin");
        values.put("VadEos", "3000");
        values.put("enKey","YOUR_EN_ASR_KEY");
        values.put("phraseTimeout", "45000");
        values.put("enLowestVolume","0");
        values.put("recognitionMode", "short");
        values.put("zhAsrLang", "zh_cn");
        values.put("enAsrLang", "en-us");
        values.put("jpAsrLang", "ja-JP");
        values.put("PcmFormat", "16000");
    }

    /**
     * The three loaders write disjoint keys, so their order does not change the result.
     */
    private void loadDefaults() {
        loadSpeechDefaults();
        loadTokenDefaults();
        loadTimingDefaults();
    }

    private void loadTimingDefaults() {
        values.put("lowest_asr_confidence", "200");
        values.put("translation_asr_similary", "0.6");
        values.put("observer_timeout", "3000");
        values.put("observer_period", "70");
        values.put("observer_largest_waitingtime", "1500");
        values.put("observer_initdelay", "3000");
        values.put("observer_runningstatus_period", "6000");
        values.put("alternate_speech_max_interval", "2000");
        values.put("simulaneous_speech_max_interval", "2000");
        values.put("session_status_timeout", "5000");
        values.put("alternate_trans_timeout", "8000");
        values.put("speak_base_timeout", "3000");
        values.put("speak_progress_milestone", "100");
        values.put("speak_per_word_timeout", "90");
        values.put("tts_speed", "75");
        values.put("tts_pitch", "50");
        values.put("tts_volume", "50");
        values.put("tts_buffer_time", "2500");
        values.put("tts_en_voicer", "vimary");
        values.put("tts_zh_voicer", "aisjinger");
        values.put("small_words_max_count", "10");
        values.put("lowest_avg_matching_rate_short_words", "0.38");
        values.put("lowest_avg_matching_rate_middle_words", "0.68");
        values.put("zh2en_translate_base_score","0.85");
        values.put("en2zh_translate_base_score","0.9");
        // The default comes from AppConstant, while loadFromPreferences falls back to the literal
        // "ZH&EN" when the preference is absent.
        values.put("languageMode", AppConstant.LANG_ZH_EN);
        values.put("news_count", "1");
        // Stored as one comma-separated string; getString returns it whole.
        values.put("news_asr_key", "\u770b\u770b,\u4efb\u610f\u95e8,browse,newscloud,\u898b\u3066\u307f\u308b");

        values.put("upload_rate", "0.6");

        // Polling intervals in milliseconds, one key per document-size tier.
        values.put("doc_status_check_interval", "500");
        values.put("doc_status_check_interval_1M", "1000");
        values.put("doc_status_check_interval_5M", "5000");
        values.put("doc_status_check_interval_10M", "10000");
        values.put("doc_status_check_interval_10M_larger", "30000");
        // 20971520 bytes still fits in an int, so getInt and getLong both read it.
        values.put("doc_max_size","20971520");//20*1024*1024
        values.put("max_wait_time", "30000");
    }

    /**
     * Each preference's fallback is used only when the key is absent. Several fallbacks differ
     * from the built-in defaults (zhAccent "zh-CN" versus "mandarin", enAsrLang "en-US" versus
     * "en-us"), so calling this with an empty store still replaces them.
     */
    public void loadFromPreferences(SharedPreferences prefs) {
        String zhAccent = prefs.getString("zhAccent","zh-CN");
        String enAsrLang = prefs.getString("enAsrLang", "en-US");
        String jpAsrLang = prefs.getString("jpAsrLang", "ja-JP");
        // muteMode and muteTextTransMode have no built-in default; getString returns null for them
        // until this method has run.
        String muteMode = prefs.getString("muteMode", "false");
        String muteTextTransMode = prefs.getString("muteTextTransMode", "true");
        String ttsSpeed = prefs.getString("tts_speed", "75");
        String languageMode = prefs.getString("languageMode","ZH&EN");
        // TextUtils.isEmpty does not trim, so a whitespace-only speed is stored here, and getInt
        // would then fail on it.
        if(!TextUtils.isEmpty(ttsSpeed)){  setValue("tts_speed",ttsSpeed);}
        // These checks trim only to test for emptiness: whitespace-only values are skipped, but
        // untrimmed values are stored as read.
        if (zhAccent != null && !"".equalsIgnoreCase(zhAccent.trim())) {  setValue("zhAccent",zhAccent);}
        if (enAsrLang != null && !"".equalsIgnoreCase(enAsrLang.trim())) {setValue("enAsrLang", enAsrLang);}
        if (jpAsrLang != null && !"".equalsIgnoreCase(jpAsrLang.trim())) { setValue("jpAsrLang", jpAsrLang); }
        if (muteMode != null && !"".equalsIgnoreCase(muteMode.trim())) {  setValue("muteMode", muteMode);}
        if (muteTextTransMode != null && !"".equalsIgnoreCase(muteTextTransMode.trim())) { setValue("muteTextTransMode", muteTextTransMode);  }
        if (languageMode != null && !"".equalsIgnoreCase(languageMode.trim())) { setValue("languageMode",languageMode);   }
    }

    /**
     * Does nothing before the map exists; otherwise adds the key or replaces its value.
     */
    public static void setValue(String which, String denominator) {
        if (values == null) {
            return;
        }
        values.put(which, denominator);
    }
}
