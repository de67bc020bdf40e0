/*
 * Builds a two-entry tip for a message key: index 0 holds the Chinese text and index 1 the text in
 * the paired language. The pairing comes from LanguageManager's mode key: the jp pairs map to
 * LANG_ZH_JP, the ko pairs to LANG_ZH_KO, and everything else to LANG_ZH_EN. The two
 * interpretation-mode keys consult EvvaBex's current language mode instead. Unknown keys leave
 * both entries null, and a null key or mode key throws NullPointerException at its switch.
 */
package com.evvabex.activity.utils;

import android.text.TextUtils;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;

public abstract class TipMessageUtils {

    public static String[] getTipMessages(String key) {

        String[] messages = new String[2];
        String languageModeKey = LanguageManager.COMPANION.getInstance().getLanguageModeKey();
        String languageMode = AppConstant.LANG_ZH_EN;
        switch (languageModeKey) {
            case "zh2jp":
            case "jp2zh":
                languageMode = AppConstant.LANG_ZH_JP;
                break;
            case "zh2ko":
            case "ko2zh":
                languageMode = AppConstant.LANG_ZH_KO;
                break;
            default:
                break;
        }
        // Coverage differs per key. no_permission is English in every mode. The network and
        // headset tips have only Japanese or English, so a ko2zh mode key gives English. The three
        // AI-mode tips treat anything that is neither LANG_ZH_EN nor LANG_ZH_JP as Korean.
        switch (key) {
            case "no_permission":
                messages[0] = "目前无法使用麦克风，请允许小译使用麦克风权限";
                messages[1] = "Can't use microphone. Translate needs permission to use the microphone.";
                break;
            case "network_status_bad":
                messages[0] = "╮(╯▽╰)╭糟糕，网络不给力";
                if (TextUtils.equals(languageMode, AppConstant.LANG_ZH_JP)) {
                    messages[1] = "困りました。ネットの電波が悪いです。";
                }else {
                    messages[1] = "Network Error. Please check your network and try again";
                }
                break;
            case "change_to_simulatenous_mode_without_headset":
                messages[0] = "插上耳机才能体验同传效果哦";
                if (TextUtils.equals(languageMode, AppConstant.LANG_ZH_JP)) {
                    messages[1] = "イヤホンを装着しないと、同時通訳が体験できませんよ！";
                }else {
                    messages[1] = "Plug in the earphones,try simultaneous translation";
                }
                break;
            case "change_to_simulatenous_mode":
                messages[0] = "让我们开始体验同传模式吧";
                // These two keys read EvvaBex.getInstance().getLanguageMode() rather than the
                // local languageMode, so the result follows the interpreter's mode even when it
                // differs from LanguageManager's key.
                if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_JP)) {
                    messages[1] = "同時通訳モードを体験しましょう！";
                }else  if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_KO)) {
                    messages[1] = "그럼 이제 소통을 시작해 봅시다";
                }else {
                    messages[1] =  "Let's try simultaneous translation model";
                }
                break;
            case "change_to_alernative_mode":
                messages[0] = "已切换至交传模式";
                if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_JP)) {
                    messages[1] = "逐語通訳モードに切り替えました。";
                }else if (TextUtils.equals(EvvaBex.getInstance().getLanguageMode(), AppConstant.LANG_ZH_KO)) {
                    messages[1] = "전송 모드로 전환됨";
                }else {
                    messages[1] = "Switch to normal model";
                }

                break;
            case "change_ai_mode_academic":
                messages[0] = "现在翻译使用学术模型";
                // languageMode only ever holds one of three constants, so the else branch here is
                // reached for LANG_ZH_KO, for example with mode key "zh2ko".
                if (TextUtils.equals(languageMode, AppConstant.LANG_ZH_EN)) {
                    messages[1] = "Now translate using the academic model";
                }else if (TextUtils.equals(languageMode, AppConstant.LANG_ZH_JP)) {
                    messages[1] = "翻訳は学術モデルを使います";
                }else {
                    messages[1] = "현재는 학술 모델을 번역 사용하고 있다.";
                }

                break;

            case "change_ai_mode_llm":
                messages[0] = "现在翻译使用大模型";
                if (TextUtils.equals(languageMode, AppConstant.LANG_ZH_EN)) {
                    messages[1] = "Now translate using the large model";
                }else if (TextUtils.equals(languageMode, AppConstant.LANG_ZH_JP)) {
                    messages[1] = "現在大型モデルを使用して翻訳してください";
                }else {
                    messages[1] = "지금 큰 언어 모델을 사용하여 번역하세요.";
                }

                break;

            // The key "change_ai_mode_" is matched literally, trailing underscore included, and
            // gives the general-model tip.
            case "change_ai_mode_":
                messages[0] = "现在翻译使用通用模型";
                if (TextUtils.equals(languageMode, AppConstant.LANG_ZH_EN)) {
                    messages[1] = "Now translate using the general language model";
                }else if (TextUtils.equals(languageMode, AppConstant.LANG_ZH_JP)) {
                    messages[1] = "現在小規模な翻訳言語モデルを使用して翻訳してください";
                }else {
                    messages[1] = "지금 작은 번역 언어 모델을 사용하여 번역하세요.";
                }

                break;



            default:
                break;

        }
        return messages;
    }
}
