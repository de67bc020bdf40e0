/*
 * Runs AI-backed text translation for a screen and publishes every step through LiveData.
 * initModel picks the AiModel once. translate and translateText each build a request map from a
 * language pair, launch the request on viewModelScope, and report PROGRESS and then FINISH or
 * ERROR through their own state stream, with the result text in its own stream. translate feeds
 * translationState and text, while translateText feeds progress and output, so the two requests
 * are tracked separately. The setters let the screen drive page state, flag, model, progress and
 * output directly.
 */
package app.translate

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.InterpretationApi
import app.network.Result
import com.evvabex.activity.model.AiModel
import com.evvabex.activity.utils.AiModelRepository
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.InformationFactory
import kotlinx.coroutines.launch

/**
 * initModel matches modelValue against the value of each model in AiModelRepository.models; null
 * selects the default model instead.
 */
class TranslateViewModel(private var context: Context?, private var modelValue: String?) : ViewModel() {
    // API 实例
    var repository = InterpretationApi()
        private set
    
    // 状态管理
    private val _model = MutableLiveData<AiModel?>()
    val model: LiveData<AiModel?> = _model
    
    private val _text = MutableLiveData<String>()
    val text: LiveData<String> = _text
    
    private val _output = MutableLiveData<String>()
    val output: LiveData<String> = _output
    
    /**
     * Paired with text and written only by translate.
     */
    private val _translationState = MutableLiveData<TranslationProgress>()
    val translationState: LiveData<TranslationProgress> = _translationState
    
    /**
     * Paired with output and written by translateText and setProgress.
     */
    private val _progress = MutableLiveData<TranslationProgress>()
    val progress: LiveData<TranslationProgress> = _progress
    
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error
    
    private val _flag = MutableLiveData<Boolean>()
    val flag: LiveData<Boolean> = _flag
    
    private val _pageState = MutableLiveData<PageState>()
    val pageStateLiveData: LiveData<PageState> = _pageState
    
    // 状态变量
    var lastInput: String? = null
    private var selectedModel: AiModel? = null
    /**
     * Guards initModel so that the model lookup runs only on the first call.
     */
    private var isInited = false
    
    // 页面状态枚举
    enum class PageState {
        INPUT,
        COMPARISON
    }
    
    // 翻译进度枚举
    enum class TranslationProgress {
        PROGRESS,
        FINISH,
        ERROR,
        INPUT
    }
    
    init {
        // The page starts on INPUT until setPageState changes it.
        _pageState.value = PageState.INPUT
    }
    
    fun initModel() {
        if (isInited) return
        isInited = true
        
        // If no model in the repository matches, _model is never set and observers receive no
        // value.
        if (modelValue == null) {
            // 未指定模型时默认使用 model_multi:v4
            for (model in AiModelRepository.models) {
                if (model.value == "model_multi:v4") {
                    _model.value = model
                    break
                }
            }
        } else {
            for (model in AiModelRepository.models) {
                if (model.value == modelValue) {
                    _model.value = model
                    break
                }
            }
        }
    }
    
    fun translate(input: String?, lang: String?, model: AiModel?) {
        // This is set with value rather than postValue, so translate must be called on the main
        // thread.
        _translationState.value = TranslationProgress.PROGRESS
        // An empty or null input sets the state to ERROR and no request is made.
        if (TextUtils.isEmpty(input)) {
            _translationState.value = TranslationProgress.ERROR
            return
        }
        
        var param_lang = lang
        var language1: String
        var language2: String
        
        InformationFactory.createEmptyInformation().time
        
        try {
            val args = HashMap<String, String>()
            // A non-empty lang is split at every "2" into source and target codes, so "en2zh"
            // gives source_lang "en" and target_lang "zh" in normal mode.
            if (param_lang != null && !TextUtils.isEmpty(param_lang)) {
                args["mode"] = "normal"
                // dropLastWhile removes trailing empty pieces, so "en2" becomes ["en"];
                // languages[1] then throws, and the catch below posts ERROR.
                val languages = param_lang.split("2".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                language1 = languages[0]
                language2 = languages[1]
                args["source_lang"] = language1
                args["target_lang"] = language2
            } else {
                // Without a language pair, mix mode takes both codes from the current language
                // modes in LanguageManager.
                args["mode"] = "mix"
                language1 = LanguageManager.getInstance().languageMode1.language_code
                language2 = LanguageManager.getInstance().languageMode2.language_code
                args["source_lang"] = language1
                args["target_lang"] = language2
            }
            
            // launch returns at once, so the try only covers building args and starting the
            // coroutine; the response is handled inside it.
            viewModelScope.launch {
                val result = repository.translate(
                    input ?: "",
                    args,
                    model?.value ?: "",
                    "",
                    null,
                    null
                )
                
                when (result) {
                    is Result.ResultSuccess -> {
                        val resultMap = result.data
                        // The success data is read as a map, and only its "target" entry is used.
                        val response = resultMap as Map<String?, Any?>
                        if (response["target"] != null) {
                            val target = response["target"]
                            var `object` = ""
                            // A list target is joined with a newline after each item, so ["a",
                            // "b"] becomes "a\nb\n"; any other value uses its toString.
                            if (target is ArrayList<*>) {
                                for (o in target) {
                                    `object` += "$o\n"
                                }
                            } else {
                                `object` = target.toString()
                            }
                            // Both values are posted, so observers see FINISH and the new text on
                            // a later main-thread pass, in that order.
                            _translationState.postValue(TranslationProgress.FINISH)
                            _text.postValue(`object`)
                        } else {
                            _translationState.postValue(TranslationProgress.ERROR)
                        }
                    }
                    is Result.ResultError -> {
                        _translationState.postValue(TranslationProgress.ERROR)
                    }
                }
            }
        } catch (e: Exception) {
            _translationState.postValue(TranslationProgress.ERROR)
        }
    }
    
    fun translateText(text: String?, lang: String?, model: AiModel?) {
        // Unlike translate, this method has no empty-input check, so null text is sent as an empty
        // string.
        _progress.value = TranslationProgress.PROGRESS
        
        var param_lang = lang
        var language1: String
        var language2: String
        
        InformationFactory.createEmptyInformation().time
        
        try {
            val args = HashMap<String, String>()
            if (param_lang != null && !TextUtils.isEmpty(param_lang)) {
                args["mode"] = "normal"
                val languages = param_lang.split("2".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                language1 = languages[0]
                language2 = languages[1]
                args["source_lang"] = language1
                args["target_lang"] = language2
            } else {
                args["mode"] = "mix"
                language1 = LanguageManager.getInstance().languageMode1.language_code
                language2 = LanguageManager.getInstance().languageMode2.language_code
                args["source_lang"] = language1
                args["target_lang"] = language2
            }
            
            viewModelScope.launch {
                val result = repository.translate(
                    text ?: "",
                    args,
                    model?.value ?: "",
                    "",
                    null,
                    null
                )
                
                when (result) {
                    is Result.ResultSuccess -> {
                        val resultMap = result.data
                        val response = resultMap as Map<String?, Any?>
                        if (response["target"] != null) {
                            val target = response["target"]
                            var `object` = ""
                            if (target is ArrayList<*>) {
                                for (o in target) {
                                    `object` += "$o\n"
                                }
                            } else {
                                `object` = target.toString()
                            }
                            // FINISH and the joined text go to progress and output, which keeps
                            // them apart from the translate stream.
                            _progress.postValue(TranslationProgress.FINISH)
                            _output.postValue(`object`)
                        } else {
                            _progress.postValue(TranslationProgress.ERROR)
                        }
                    }
                    is Result.ResultError -> {
                        _progress.postValue(TranslationProgress.ERROR)
                    }
                }
            }
        } catch (e: Exception) {
            _progress.postValue(TranslationProgress.ERROR)
        }
    }
    
    fun setSelectedModel(model: AiModel?) {
        this.selectedModel = model
    }
    
    fun setPageState(pageState: PageState) {
        _pageState.value = pageState
    }
    
    fun setFlag(flag: Boolean) {
        _flag.value = flag
    }
    
    fun selectModel(model: AiModel?) {
        _model.value = model
    }
    
    /**
     * setProgress and setOutput let the screen reset the translateText stream, for example back to
     * INPUT with empty output.
     */
    fun setProgress(translationProgress: TranslationProgress) {
        _progress.value = translationProgress
    }
    
    fun setOutput(result: String) {
        _output.value = result
    }
    
    fun setError(error: String?) {
        // This is the only setter that uses postValue, so it can be called from any thread; if
        // several values are posted before the main thread runs, only the last one arrives.
        _error.postValue(error)
    }
}
