/*
 * Holds the dialogue screen's display and speech settings. Font size and kana visibility are
 * persisted in preferences, while speed, voice and accents are forwarded to LanguageManager and
 * mute flags live in EvvaBex. The singleton reads its starting values in init, so LanguageManager
 * must already hold the stored speed and gender when getInstance is first called. Only font size
 * and kana changes raise settingsChanged, which a caller polls and clears through
 * consumeSettingsChanged to decide whether to redraw.
 */
package com.evvabex.activity.utils

import android.text.TextUtils
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.SupportingLanguage
import app.core.AppInitializer

class DialogueSetManager {
    private var fontSize = 16
    private var showJapaneseKana = true
    private var speed: String? = "default" // slow default fast
    private var voice: String? = LanguageManager.getInstance().femaleGender
    /**
     * Set only by setFontSize and setShowJapaneseKana, and only when the value actually differs;
     * speed, voice and accent changes leave it untouched.
     */
    private var settingsChanged = false

    init {
        fontSize = PreferenceHelper.get(AppInitializer.getContext(), "fontSize", 16)
        showJapaneseKana = PreferenceHelper.get(AppInitializer.getContext(), "showJapaneseKana", true)
        speed = LanguageManager.getInstance().getSpeed()
        voice = LanguageManager.getInstance().getGender()
    }

    /**
     * Read-and-clear: the first call after a change returns true, and later calls return false
     * until another change.
     */
    fun consumeSettingsChanged(): Boolean {
        val changed = settingsChanged
        settingsChanged = false
        return changed
    }


    fun getFontSize(): Int {
        return fontSize
    }

    fun isShowJapaneseKana(): Boolean {
        return showJapaneseKana
    }

    fun isTextTransSpeakEnabled(): Boolean {
        return !EvvaBex.getInstance().isTextTransMuteMode()
    }

    fun getSpeed(): String? = speed

    fun getVoice(): String? {
        return voice
    }

    val isVoiceTransSpeakEnabled: Boolean
        get() = !EvvaBex.getInstance().isVoiceTransMuteMode()

    fun resetFontSettings() {
        this.setFontSize(16)
        this.setShowJapaneseKana(true)
    }

    /**
     * The outer loop stops as soon as the target language is matched, so entries after it are not
     * examined. Each inner loop applies only a language's first accent, and a language with no
     * accents keeps its current one.
     */
    fun applyDefaultSettings() {
        setSpeakEnabled(true)
        setTextTransSpeakEnabled(false)
        setSpeed("default")
        setVoice(LanguageManager.getInstance().femaleGender)
        // Reset both accents to the first accent of their language
        for (language in LanguageManager.getInstance().getSupportingLanguages() as List<SupportingLanguage>) {
            if (TextUtils.equals(
                    LanguageManager.getInstance().getLanguageMode1().getLanguage_code(),
                    language.getLanguage_code()
                )
            ) {
                for (accent in language.getAccent()) {
                    setSourceAccent(accent.name, accent.value)
                    break
                }
            }
            if (TextUtils.equals(
                    LanguageManager.getInstance().getLanguageMode2().getLanguage_code(),
                    language.getLanguage_code()
                )
            ) {
                for (accent in language.getAccent()) {
                    setTargetAccent(accent.name, accent.value)
                    break
                }
                break
            }
        }
    }

    /**
     * Writes to preferences even when the value is unchanged; only the flag depends on a
     * difference.
     */
    fun setFontSize(fontSize: Int) {
        if (this.fontSize != fontSize) {
            settingsChanged = true
        }
        this.fontSize = fontSize
        PreferenceHelper.put(AppInitializer.getContext(), "fontSize", fontSize)
    }

    fun setShowJapaneseKana(showJapaneseKana: Boolean) {
        if (this.showJapaneseKana != showJapaneseKana) {
            settingsChanged = true
            Logger.d("DialogueSetManager setShowJapaneseKana: $showJapaneseKana")
        }
        this.showJapaneseKana = showJapaneseKana
        PreferenceHelper.put(AppInitializer.getContext(), "showJapaneseKana", showJapaneseKana)
    }


    /**
     * Mutates the mode object held by LanguageManager, then passes both modes back to
     * setLanguageMode so the change is applied through it.
     */
    fun setSourceAccent(sourceAccentName: String, sourceAccentCode: String) {
        LanguageManager.getInstance().getLanguageMode1().setAccent_name(sourceAccentName)
        LanguageManager.getInstance().getLanguageMode1().setAccent_value(sourceAccentCode)
        LanguageManager.getInstance().setLanguageMode(
            LanguageManager.getInstance().getLanguageMode1(),
            LanguageManager.getInstance().getLanguageMode2()
        )
    }

    fun setSpeakEnabled(enabled: Boolean) {
        EvvaBex.getInstance().setSpeakMute(!enabled, AppInitializer.getContext())
    }

    fun setTextTransSpeakEnabled(enabled: Boolean) {
        EvvaBex.getInstance().setTextTransSpeakMute(!enabled, AppInitializer.getContext())
    }

    /**
     * Any value other than "default" or "fast" falls into the slow branch. For example,
     * setSpeed("medium") writes tts_speed "35" and records "slow" in LanguageManager, while
     * this.speed keeps "medium".
     */
    fun setSpeed(speed: String) {
        this.speed = speed
        val editor = SdkUtil.getDefaultSharedPreference(AppInitializer.getContext()).edit()
        if (speed == "default") {
            editor.putString("tts_speed", "75")
            LanguageManager.getInstance().setSpeed("default")
        } else if (speed == "fast") {
            editor.putString("tts_speed", "130")
            LanguageManager.getInstance().setSpeed("fast")
        } else {
            editor.putString("tts_speed", "35")
            LanguageManager.getInstance().setSpeed("slow")
        }
        // commit writes synchronously, so tts_speed is stored before this method returns.
        editor.commit()
    }

    fun setVoice(voice: String) {
        this.voice = voice
        LanguageManager.getInstance().setGender(voice)
    }

    fun setTargetAccent(targetAccentName: String, targetAccentCode: String) {
        LanguageManager.getInstance().getLanguageMode2().setAccent_name(targetAccentName)
        LanguageManager.getInstance().getLanguageMode2().setAccent_value(targetAccentCode)
        LanguageManager.getInstance().setLanguageMode(
            LanguageManager.getInstance().getLanguageMode1(),
            LanguageManager.getInstance().getLanguageMode2()
        )
    }

    companion object {
        private var instance: DialogueSetManager? = null

        /**
         * Created on the first call, which reads preferences and LanguageManager at that moment.
         */
        fun getInstance(): DialogueSetManager {
            if (instance == null) setInstance(DialogueSetManager())
            return instance!!
        }

        private fun setInstance(instance: DialogueSetManager) {
            Companion.instance = instance
        }
    }
}
