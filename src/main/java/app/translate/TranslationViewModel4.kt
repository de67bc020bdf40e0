/*
 * Backs a translation screen. It holds the source and target languages, glossaries, AI model and
 * style chosen in shared session settings, sends text to InterpretationApi, and publishes the
 * input, the result and busy flags through LiveData for the UI to observe. Callers set formWeb and
 * then call translateText or updateStyle, which refresh the settings and run translateCurrent;
 * translateInput and translateWithStyle translate on demand. Only translateWithStyle stores
 * lastResult, which getTextWords and finishWithPrompt need before they do anything. Every network
 * call goes through requestTranslation, which turns the response map into a TextTranslationResult
 * or returns null on failure.
 */
package app.translate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.InterpretationApi
import app.api.TranslationPromptApi
import app.network.Result
import com.evvabex.activity.R
import com.evvabex.activity.activity.CreateStyleActivity
import com.evvabex.activity.interpreter.entity.SpeakText
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.session.TextWords
import com.evvabex.activity.model.AiModel
import com.evvabex.activity.model.CLanguage
import com.evvabex.activity.model.Glossary
import com.evvabex.activity.model.TextTranslationResult
import com.evvabex.activity.model.TranslationStyleModel
import com.evvabex.activity.utils.GsonUtils
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.InformationFactory
import com.evvabex.activity.utils.AppSession
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * ctx is used for toasts, string lookup, starting CreateStyleActivity and finishing. The last two
 * cast it to Activity, so for those calls it must be an Activity instance.
 */
class TranslationViewModel4(private val ctx: Context) : ViewModel() {
    private var muted = false
    /**
     * Set only by translateWithStyle, and only when the reply has a non-null target. While it is
     * null, getTextWords returns null and finishWithPrompt does nothing.
     */
    private var lastResult: TextTranslationResult? = null
    /**
     * Selects the web or the text glossary and model settings in applyStyle, and is passed on to
     * CreateStyleActivity. It stays false until setFormWeb is called.
     */
    private var formWeb = false
    /**
     * Text held for translateCurrent. When it is null or empty, translateCurrent previews
     * defaultSentence instead.
     */
    private var sourceText: String? = null
    private val defaultSentence =
        "The shark closed fast astern and when he hit the fish the old man saw his mouth open and his strange eyes and the clicking chop of the teeth as he drove forward in the meat just above the tail... The old man could hear the noise of skin and flesh ripping on the big fish when he rammed the harpoon down onto the shark’s head. \"Galano,\" the old man said. \"Come on, galano.\""
    /**
     * Language that sourceText is written in. translateCurrent compares it with sourceLangCode to
     * decide whether the text must first be translated into the source language.
     */
    private var lastLangCode = "en"
    private val clientTextTranslation = TranslationPromptApi()
    private val clientTextTranslation2 = InterpretationApi()


    private val _sourceLangNameLive = MutableLiveData<String>()
    val sourceLangNameLive: LiveData<String> get() = _sourceLangNameLive
    private val _targetLangNameLive = MutableLiveData<String>()
    val targetLangNameLive: LiveData<String> get() = _targetLangNameLive
    /**
     * These codes are read once at construction and later refreshed by refreshLanguages or
     * setLanguages. Requests always use these code fields, not sourceLang or targetLang.
     */
    private var sourceLangCode =
        LanguageManager.getInstance().languageMode1.language_code
    private var targetLangCode = LanguageManager.getInstance().languageMode2.language_code

    var sourceLang =
        LanguageManager.getInstance().languageMode1
        private set
    var targetLang = LanguageManager.getInstance().languageMode2
        private set
    private val _inputTextLive = MutableLiveData<String?>()
    val inputTextLive: LiveData<String?> get() = _inputTextLive
    private val _resultTextLive = MutableLiveData<String>()
    val resultTextLive: LiveData<String> get() = _resultTextLive

    private val _aiModelLive = MutableLiveData<AiModel?>()
    val aiModelLive: LiveData<AiModel?> get() = _aiModelLive

    private val _sourceDictLive = MutableLiveData<Glossary?>()
    val sourceDictLive: LiveData<Glossary?> get() = _sourceDictLive

    private val _targetDictLive = MutableLiveData<Glossary?>()
    val targetDictLive: LiveData<Glossary?> get() = _targetDictLive

    private val _styleLive = MutableLiveData<TranslationStyleModel?>()
    val styleLive: LiveData<TranslationStyleModel?> get() = _styleLive

    private val _loadingLive = MutableLiveData<Boolean>()
    val loadingLive: LiveData<Boolean> get() = _loadingLive
    private val _translatingLive = MutableLiveData<Boolean>()
    val translatingLive: LiveData<Boolean> get() = _translatingLive

    private val _resultReadyLive = MutableLiveData<Boolean>()
    val resultReadyLive: LiveData<Boolean> get() = _resultReadyLive

    /**
     * Builds the record that finishWithPrompt passes on. Languages and translation come from
     * lastResult, and the source from the current input text, or empty if unset. transType joins
     * the two codes with "2", so "en" and "fr" give "en2fr"; a missing lang puts "null" in its
     * place through nullable string concatenation.
     */
    fun getTextWords(): TextWords? {
        val resultObject = lastResult ?: return null
        val textWords = TextWords()
        textWords.source = _inputTextLive.value ?: ""
        textWords.time = InformationFactory.createEmptyInformation().time
        val sourceLang = resultObject.lang?.source_lang
        val targetLang = resultObject.lang?.target_lang
        textWords.language = sourceLang
        textWords.targetlanguage = targetLang
        textWords.transType = sourceLang + "2" + targetLang
        textWords.translation = resultObject.target
        return textWords
    }

    fun translateText(
        style: TranslationStyleModel?,
        inputText: String?,
        inputLangCode: String?
    ) {
        // applyStyle runs first so that languages, glossaries and model are current before
        // translateCurrent reads them. A null inputLangCode keeps the previous lastLangCode.
        try {
            applyStyle(style)
            _translatingLive.value = false
            inputLangCode?.let { lastLangCode = it }
            sourceText = inputText
            translateCurrent()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike applyStyle, this reads the selected glossaries and model regardless of formWeb and
     * always replaces the style, including with null. Languages are not refreshed.
     */
    fun refreshStyle(style: TranslationStyleModel?) {
        _sourceDictLive.value = AppSession.getInstance().selectedWebGlossary
        _targetDictLive.value = AppSession.getInstance().selectedTextGlossary
        _aiModelLive.value = AppSession.getInstance().selectedAiModel
        if (style != null) {
            _styleLive.value = style
        } else _styleLive.value = null
    }

    fun applyStyle(style: TranslationStyleModel?) {
        refreshLanguages()

        // formWeb false reads the text-translation settings; true reads the web ones.
        if (!formWeb) {
            _sourceDictLive.value = AppSession.getInstance().textCommonDict
            _targetDictLive.value = AppSession.getInstance().textCustomDict
            _aiModelLive.value = AppSession.getInstance().textAiModel

        } else {
            _sourceDictLive.value = AppSession.getInstance().webCommonDict
            _targetDictLive.value = AppSession.getInstance().webCustomDict
            _aiModelLive.value = AppSession.getInstance().webAiModel
        }

        if (style != null) {
            // The style is reassigned only when its _id differs, so observers are not notified
            // again for the same style. A null style always clears it.
            if (_styleLive.value?._id != style._id)
                _styleLive.value = style
        } else _styleLive.value = null
    }


    /**
     * style travels as the "prompt" extra. The result returns to the activity's onActivityResult
     * with request code 2001.
     */
    fun openCreateStyle(style: String) {
        val intent = Intent(ctx, CreateStyleActivity::class.java)
        intent.putExtra("prompt", style)
        intent.putExtra("formWeb", formWeb)
        (ctx as Activity).startActivityForResult(intent, 2001)
    }

    fun setMuted(value: Boolean) {
        this.muted = value
    }

    fun setTranslating(value: Boolean) {
        try {
            _translatingLive.value = value

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setFormWeb(value: Boolean) {
        this.formWeb = value
    }

    fun translateInput(text: String) {
        try {
            _loadingLive.value = true
            _inputTextLive.value = text
            // LiveData is set inside the coroutine, which viewModelScope runs on the main thread
            // as setValue requires. A failed request leaves the previous result shown but still
            // clears the loading flag. The reply is not kept in lastResult.
            viewModelScope.launch {
                val data = requestTranslation(
                    text,
                    sourceLangCode,
                    targetLangCode,
                    _aiModelLive.value?.value,
                    _styleLive.value?.system_prompt,
                    _targetDictLive.value?.name,
                    _sourceDictLive.value?.name
                )
                data?.let {
                    _resultTextLive.value = it.target
                }

                _loadingLive.value = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun translateCurrent() {
        viewModelScope.launch {

            // Example: with lastLangCode "en" and sourceLangCode "de", the text is first
            // translated en to de without a style prompt and shown as input. That text is then
            // translated de to the target with the style. If the first request fails, the
            // untranslated text is used.
            if (sourceText?.isNotEmpty() == true) {
                var newText = sourceText
                if (!TextUtils.equals(lastLangCode, sourceLangCode)) {
                    val sourceTranslation = requestTranslation(
                        sourceText!!,
                        lastLangCode,
                        sourceLangCode,
                        _aiModelLive.value?.value,
                        "",
                        _targetDictLive.value?.name,
                        _sourceDictLive.value?.name
                    )

                    sourceTranslation?.let {
                        newText = it.target
                    }
                }
                // The input is published before the target request, so the UI shows the text that
                // is actually being translated.
                _inputTextLive.value = newText

                val targetTranslation = requestTranslation(
                    newText ?: "",
                    sourceLangCode,
                    targetLangCode,
                    _aiModelLive.value?.value,
                    _styleLive.value?.system_prompt,
                    _targetDictLive.value?.name,
                    _sourceDictLive.value?.name
                )
                targetTranslation?.let {
                    _resultTextLive.value = it.target
                }
            } else {
                // No source text yet: preview the default sentence in both languages
                val sourceTranslation = requestTranslation(
                    defaultSentence,
                    "en",
                    sourceLangCode,
                    _aiModelLive.value?.value,
                    "",
                    _targetDictLive.value?.name,
                    _sourceDictLive.value?.name
                )

                sourceTranslation?.let {
                    _inputTextLive.value = it.target
                }

                // Both previews start from the English sentence rather than chaining, so the
                // target preview does not depend on the source preview succeeding.
                val targetTranslation = requestTranslation(
                    defaultSentence,
                    "en",
                    targetLangCode,
                    _aiModelLive.value?.value,
                    _styleLive.value?.system_prompt,
                    _targetDictLive.value?.name,
                    _sourceDictLive.value?.name
                )
                targetTranslation?.let {
                    _resultTextLive.value = it.target
                }
            }
        }
    }

    /**
     * Follows the same flow as translateText, but keeps sourceText and lastLangCode and uses
     * refreshStyle's session settings.
     */
    fun updateStyle(style: TranslationStyleModel?) {
        refreshStyle(style)
        _translatingLive.value = false
        translateCurrent()
    }

    fun setResultReady(value: Boolean) {
        try {
            _resultReadyLive.value = value
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing until translateWithStyle has stored a result. Speech is queued only when
     * EvvaBex's scene is "text" in any case and text mute mode is off. The listener, if set,
     * receives the record, and the activity is then finished. Only JSONException is caught.
     */
    fun finishWithPrompt(prompt: String) {
        try {
            val result = lastResult

            if (result != null) {
                val textWords = getTextWords()

                if (textWords != null) {
                    textWords.tmpStyle = prompt

                    val instance = EvvaBex.getInstance()
                    if (instance.transScene.equals(
                            "text",
                            ignoreCase = true
                        ) && !instance.isTextTransMuteMode
                    ) {
                        EvvaBex.getInstance().speakQueue
                            .offer(
                                SpeakText(
                                    textWords.translation,
                                    textWords.targetlanguage
                                )
                            )
                    }

                    if (EvvaBex.getInstance().interpreterListener != null)
                        EvvaBex.getInstance().interpreterListener
                            .onTextTransResult(textWords)

                    (ctx as Activity).finish()
                }
            }
        } catch (e: JSONException) {
            EvvaBex.getInstance().errorStatusCheck()
        }
    }

    /**
     * Retranslates the current input with the given style prompt. The loading flag is cleared
     * before the result is applied. Only a reply with a non-null target is stored as lastResult
     * and marks the result ready, which lets finishWithPrompt proceed.
     */
    fun translateWithStyle(style: String) {
        viewModelScope.launch {
            _loadingLive.value = true
            val data = requestTranslation(
                _inputTextLive.value ?: "",
                sourceLangCode,
                targetLangCode,
                _aiModelLive.value?.value,
                style,
                _targetDictLive.value?.name,
                _sourceDictLive.value?.name
            )

            _loadingLive.value = false
            data?.let {
                _resultTextLive.value = it.target
                if (it.target != null) {
                    lastResult = it
                    _resultReadyLive.value = true
                }
            }

        }

    }


    /**
     * Returns null on an error result, after a long toast and a log entry, or on any exception, so
     * callers treat null as keeping what is shown. A null model or style becomes an empty string;
     * glossary names pass through as given.
     */
    suspend fun requestTranslation(
        text: String,
        sourceLangCode: String,
        targetLangCode: String,
        model: String?,
        stylePrompt: String?,
        targetGlossaryName: String?,
        sourceGlossaryName: String?
    ): TextTranslationResult? {
        var data: TextTranslationResult? = null
        try {
            val generateRequest = HashMap<String, String>()
            // mode is always "mix"; the language codes are the only request parameters that vary.
            generateRequest["mode"] = "mix"
            generateRequest["source_lang"] = sourceLangCode
            generateRequest["target_lang"] = targetLangCode
            val translateResult =
                clientTextTranslation2.translate(
                    text,
                    generateRequest,
                    model?: "",
                    stylePrompt ?: "",
                    targetGlossaryName,
                    sourceGlossaryName
                ) as Result
            when (translateResult) {
                is Result.ResultError -> {
                    ToastUtils.showLongToast(ctx, ctx.getString(R.string.translate_failed))
                    Logger.e("TranslateShortcutsAdapter", translateResult.exception.message)
                    return null
                }
                is Result.ResultSuccess -> {
                    val result = translateResult.data as Map<String, Any?>
                    val resultObj: MutableMap<String, Any?>
                    // A list target is joined into one text, one line per entry
                    data = if (result["target"] != null && result["target"] is java.util.ArrayList<*>) {
                        val list = result["target"] as java.util.ArrayList<String>?

                        var target = ""
                        list?.forEach {
                            target += "$it\n"
                        }

                        resultObj = result.toMutableMap()
                        resultObj.remove("target")
                        val listKotlin = Gson().fromJson<TextTranslationResult>(
                            GsonUtils.toJson(resultObj), ListTargetResultType().type
                        )
                        listKotlin.target=target
                        listKotlin
                    } else {
                        // A non-list reply is serialized back to JSON and parsed whole into
                        // TextTranslationResult.
                        val gson = GsonUtils.toJson(translateResult.data)
                        Gson().fromJson<TextTranslationResult>(
                            gson, DirectResultType().type
                        )
                    }
                }
            }
            return data
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Subclassing TypeToken captures the TextTranslationResult type for Gson. Both tokens describe
     * the same type.
     */
    class ListTargetResultType : TypeToken<TextTranslationResult>()
    class DirectResultType : TypeToken<TextTranslationResult>()

    /**
     * Reads LanguageManager's two modes again, so codes set by setLanguages are overwritten the
     * next time applyStyle runs.
     */
    fun refreshLanguages() {
        sourceLangCode = LanguageManager.getInstance().languageMode1.language_code
        targetLangCode = LanguageManager.getInstance().languageMode2.language_code

        sourceLang = LanguageManager.getInstance().languageMode1
        targetLang = LanguageManager.getInstance().languageMode2

        _sourceLangNameLive.value =
            LanguageManager.getInstance().languageMode1.language_name
        _targetLangNameLive.value =
            LanguageManager.getInstance().languageMode2.language_name
    }

    /**
     * Sets the languages directly without touching LanguageManager. The name LiveData update at
     * once, but nothing is retranslated until a translate method is called.
     */
    fun setLanguages(source: CLanguage, target: CLanguage) {
        sourceLangCode = source.language_code
        targetLangCode = target.language_code

        sourceLang = source
        targetLang = target
        _sourceLangNameLive.value = source.language_name
        _targetLangNameLive.value = target.language_name
    }

}
