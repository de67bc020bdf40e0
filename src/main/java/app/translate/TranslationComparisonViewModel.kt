/*
 * Holds the state of a screen that translates one text with several AI models side by side.
 * submitText and setPendingText switch to the display state, and loadModels builds one
 * ModelTranslationResult per repository model. Selection comes from the current model filter, the
 * saved preference or a default, and loadModels launches translateModel for each selected entry.
 * Each coroutine writes its result back through updateItem, which replaces the entry at its index
 * and posts both the whole list and an (index, item) pair. setModelFilter and setLanguagePairText
 * only store values, so they must be called before a load for that load's selection and request
 * languages to use them.
 */
package app.translate

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.InterpretationApi
import app.network.Result
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.model.AiModel
import com.evvabex.activity.utils.AiModelRepository
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.UserManager
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * 翻译比较 ViewModel
 * 负责处理模型列表加载、选择、语言信息解析和翻译请求
 * 通过 LiveData 向 UI 层传递状态变化
 */
class TranslationComparisonViewModel : ViewModel() {
    /**
     * init starts in INPUT, and both submitText and setPendingText switch to DISPLAY.
     */
    enum class PageState { INPUT, DISPLAY }
    /**
     * Flipped by swapSide and reset to TRANSLATION on every submitText.
     */
    enum class Side { TRANSLATION, ORIGINAL }

    /**
     * Every per-model request made by translateModel goes through this one instance.
     */
    private val translationRepository = InterpretationApi()

    private val pageStateMutable = MutableLiveData<PageState>()
    val pageStateLiveData: LiveData<PageState> = pageStateMutable

    private val sideMutable = MutableLiveData<Side>()
    val sideLiveData: LiveData<Side> = sideMutable

    private val inputTextMutable = MutableLiveData<String>()
    val sourceTextLiveData: LiveData<String> = inputTextMutable

    /**
     * Only setPendingText writes this, and only with non-empty text; inputText prefers it over the
     * committed input.
     */
    private val pendingTextMutable = MutableLiveData<String>()
    val pendingTextLiveData: LiveData<String> = pendingTextMutable

    /**
     * Receives full snapshot copies of items, so observers never hold the list that is being
     * mutated.
     */
    private val itemsMutable = MutableLiveData<List<ModelTranslationResult>>()
    val itemsLiveData: LiveData<List<ModelTranslationResult>> = itemsMutable
    /**
     * Carries single-entry changes as (index, new entry), so an observer can refresh one row
     * instead of the whole list.
     */
    private val itemUpdatesMutable = MutableLiveData<Pair<Int, ModelTranslationResult>>()
    val itemUpdatesLiveData: LiveData<Pair<Int, ModelTranslationResult>> = itemUpdatesMutable

    /**
     * Two language codes joined by "2", read by splitLanguagePair and translateModel; when null or
     * empty, both fall back to LanguageManager's two language modes.
     */
    private var languagePair: String? = null
    /**
     * A model value; in loadModels the matching model is always selected, and it also changes
     * which model is picked by default.
     */
    private var currentModel: String? = null
    /**
     * The text given to the latest loadModels; retries and later selections resend this text, not
     * the current input.
     */
    private var lastInput: String = ""

    /**
     * Guards items between UI calls and the coroutine callbacks that post results into it.
     */
    private val lock = Any()

    /**
     * loadModels replaces the whole list; elsewhere entries are only replaced by index, so the
     * list length stays fixed until the next load.
     */
    private var items: MutableList<ModelTranslationResult> = mutableListOf()

    init {
        pageStateMutable.value = PageState.INPUT
        sideMutable.value = Side.TRANSLATION
    }

    /**
     * With pending "hello" and input "hi" this yields "hello"; it falls back to the input, then to
     * "".
     */
    val inputText: String
        get() = pendingTextMutable.value ?: inputTextMutable.value ?: ""

    val sourceLanguageName: String
        get() {
            val pair = languagePair
            // For "en2zh" the source part is "en", which is then mapped to its display name.
            if (!pair.isNullOrEmpty()) {
                val source = splitLanguagePair(pair, true)
                if (source != null) {
                    return resolveLanguageName(source)
                }
            }
            // Fallback order is abbreviation, then language_name, then an empty string.
            return LanguageManager.getInstance().languageMode1.abbreviation
                ?: LanguageManager.getInstance().languageMode1.language_name ?: ""
        }

    val targetLanguageName: String
        get() {
            val pair = languagePair
            if (!pair.isNullOrEmpty()) {
                val target = splitLanguagePair(pair, false)
                if (target != null) {
                    return resolveLanguageName(target)
                }
            }
            return LanguageManager.getInstance().languageMode2.abbreviation
                ?: LanguageManager.getInstance().languageMode2.language_name ?: ""
        }

    /**
     * Copies the effective text into the committed input unless it is empty, then returns to
     * INPUT; pending text is not cleared, so inputText still prefers it.
     */
    fun commitInput() {
        val text = inputText
        if (text.isNotEmpty()) {
            inputTextMutable.value = text
        }
        pageStateMutable.value = PageState.INPUT
    }

    /**
     * Only errored entries are retried; the text is cleared and the entry marked loading before
     * lastInput is resent for that model.
     */
    fun retryItem(index: Int) {
        if (index < 0 || index >= items.size) return
        val item = items[index]
        if (!item.isError) return
        updateItem(index, "", true, false)
        translateModel(lastInput, item.aiModel, index)
    }

    fun setModelFilter(filter: String?) {
        currentModel = filter
    }

    fun setInputText(text: String?) {
        inputTextMutable.value = text ?: ""
    }

    fun setPageState(pageState: PageState) {
        pageStateMutable.value = pageState
    }

    fun setPendingText(text: String?) {
        if (text.isNullOrEmpty()) return
        pendingTextMutable.value = text
        pageStateMutable.value = PageState.DISPLAY
        loadModels(text)
    }

    fun setLanguagePairText(text: String?) {
        languagePair = text
    }

    fun swapSide() {
        val current = sideMutable.value
        sideMutable.value = if (current === Side.TRANSLATION) Side.ORIGINAL else Side.TRANSLATION
    }

    /**
     * Flips only isExpanded and copies every other field; only the full list is posted, with no
     * single-item update.
     */
    fun toggleFavorite(index: Int) {
        synchronized(lock) {
            if (index < 0 || index >= items.size) return
            val updated = items[index].let { it.copy(it.aiModel, it.translationText, it.isLoading, it.isError, !it.isExpanded, it.isSelected) }
            items[index] = updated
            itemsMutable.postValue(items.toList())
        }
    }

    fun toggleSelection(index: Int) {
        synchronized(lock) {
            if (index < 0 || index >= items.size) return
            val current = items[index]
            val willSelect = !current.isSelected
            // A newly selected entry with no text that is neither loading nor errored is marked
            // loading in the same copy, so it shows progress before the request starts.
            val updated = if (willSelect && current.translationText.isNullOrEmpty() && !current.isLoading && !current.isError) {
                current.copy(current.aiModel, current.translationText, true, current.isError, current.isExpanded, true)
            } else {
                current.copy(current.aiModel, current.translationText, current.isLoading, current.isError, current.isExpanded, willSelect)
            }
            items[index] = updated
            itemsMutable.postValue(items.toList())
            itemUpdatesMutable.postValue(Pair(index, updated))
            // A request is only sent when some text has been loaded; otherwise the entry is just
            // marked selected.
            if (willSelect && current.translationText.isNullOrEmpty() && lastInput.isNotEmpty()) {
                translateModel(lastInput, current.aiModel, index)
            }
            // Saved on every toggle, so the next loadModels restores this selection.
            saveSelectedModels()
        }
    }

    /**
     * Only entries whose selection differs from the set are changed; indices outside the list are
     * ignored. One full-list post is made at the end, with no per-item updates.
     */
    fun setSelectedIndices(selectedIndices: Set<Int>) {
        synchronized(lock) {
            if (items.isEmpty()) return
            for (i in items.indices) {
                val shouldSelect = selectedIndices.contains(i)
                val current = items[i]
                if (current.isSelected != shouldSelect) {
                    val updated = if (shouldSelect && current.translationText.isNullOrEmpty() && !current.isLoading && !current.isError) {
                        current.copy(current.aiModel, current.translationText, true, current.isError, current.isExpanded, true)
                    } else {
                        current.copy(current.aiModel, current.translationText, current.isLoading, current.isError, current.isExpanded, shouldSelect)
                    }
                    items[i] = updated
                    if (shouldSelect && current.translationText.isNullOrEmpty() && lastInput.isNotEmpty()) {
                        translateModel(lastInput, current.aiModel, i)
                    }
                }
            }
            itemsMutable.postValue(items.toList())
            saveSelectedModels()
        }
    }

    /**
     * 提交输入文本
     */
    fun submitText(text: String?) {
        if (text.isNullOrEmpty()) return
        pageStateMutable.value = PageState.DISPLAY
        setInputText(text)
        // Stores the text as pending, which inputText then prefers over the committed input.
        setPendingText(text)
        sideMutable.value = Side.TRANSLATION
        loadModels(text)
    }

    /**
     * An index outside the current list is ignored; the expanded and selected flags are kept while
     * text, loading and error are replaced.
     */
    private fun updateItem(index: Int, text: String, loading: Boolean, error: Boolean) {
        synchronized(lock) {
            if (index < 0 || index >= items.size) return
            val updated = items[index].let { it.copy(it.aiModel, text, loading, error, it.isExpanded, it.isSelected) }
            items[index] = updated
            itemsMutable.postValue(items.toList())
            itemUpdatesMutable.postValue(Pair(index, updated))
        }
    }

    /**
     * Linear search of supportingLanguages by code; returns abbreviation, then language_name, then
     * the code itself when nothing matches.
     */
    private fun resolveLanguageName(code: String): String {
        val languages = LanguageManager.getInstance().supportingLanguages
        for (lang in languages) {
            if (TextUtils.equals(code, lang.language_code)) {
                return lang.abbreviation ?: lang.language_name ?: code
            }
        }
        return code
    }

    /**
     * 加载保存的选中模型
     * @return 选中的模型 value 列表 set
     */
    private fun loadSelectedModels(): Set<String> {
        // A missing context or any exception yields an empty set, which loadModels treats as
        // having no saved record, so the defaults apply.
        return try {
            val context = EvvaBex.getInstance().context
            if (context == null) {
                Logger.d("TranslationComparisonPopWindowViewModel: context is null, cannot load selected models")
                return emptySet()
            }

            val saved = PreferenceHelper.get(context, "translation_comparison_selected_models", "") as? String

            if (!saved.isNullOrEmpty()) {
                // A saved value " a, ,b" becomes {"a", "b"}: parts are trimmed and blanks dropped.
                val models = saved.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                Logger.d("TranslationComparisonPopWindowViewModel: loaded selected models: $models")
                models
            } else {
                emptySet()
            }
        } catch (e: Exception) {
            Logger.d("TranslationComparisonPopWindowViewModel: error loading selected models: ${e.message}")
            emptySet()
        }
    }

    /**
     * For "en2zh", idx is 2; the source is substring(0, 2) = "en" and the target is substring(3) =
     * "zh".
     */
    private fun splitLanguagePair(pair: String, wantSource: Boolean): String? {
        val idx = pair.indexOf("2")
        // idx -1 (no "2") or 0 rejects a missing source, and idx at the last character rejects an
        // empty target; both return null so callers fall back.
        if (idx <= 0 || idx >= pair.length - 1) return null
        return if (wantSource) pair.substring(0, idx) else pair.substring(idx + 1)
    }

    private fun translateModel(text: String, aiModel: AiModel, index: Int) {
        viewModelScope.launch {
            try {
                // 埋点：模型对比翻译
                val paramsJson = JSONObject()
                // The tracking event is sent before the request, so it is recorded whether or not
                // the translation succeeds.
                try { paramsJson.put("model", aiModel.value) } catch (e: JSONException) { e.printStackTrace() }
                DataTrackingUtil.trackEventObject("compare_model_translation", paramsJson)

                val params = HashMap<String, String>()
                val pair = languagePair
                if (!pair.isNullOrEmpty()) {
                    params["mode"] = "normal"
                    // Splits on every "2" and uses only the first two parts; a pair without "2"
                    // gives one part and falls back to mix mode with the manager's language codes.
                    val parts = pair.split("2")
                    if (parts.size >= 2) {
                        params["source_lang"] = parts[0]
                        params["target_lang"] = parts[1]
                    } else {
                        params["mode"] = "mix"
                        params["source_lang"] = LanguageManager.getInstance().languageMode1.language_code
                        params["target_lang"] = LanguageManager.getInstance().languageMode2.language_code
                    }
                } else {
                    params["mode"] = "mix"
                    params["source_lang"] = LanguageManager.getInstance().languageMode1.language_code
                    params["target_lang"] = LanguageManager.getInstance().languageMode2.language_code
                }

                // A model with no value is sent with an empty model string.
                val result = translationRepository.translate(
                    text,
                    params,
                    aiModel.value ?: "",
                    "",
                    null,
                    null
                )

                when (result) {
                    is Result.ResultSuccess -> {
                        val resp = result.data
                        // If the data is not a Map, the cast throws and the outer catch marks the
                        // entry as errored.
                        val map = resp as Map<String, Any?>
                        var targetString = ""
                        val target = map["target"]
                        if (target != null) {
                            // A list target gets a newline after every element, so ["a", "b"]
                            // becomes "a\nb\n"; any other type uses toString.
                            targetString = if (target is ArrayList<*>) {
                                @Suppress("UNCHECKED_CAST")
                                target.joinToString("") { line -> "${line}\n" }
                            } else {
                                target.toString()
                            }
                        }

                        Logger.d("targetString: ${aiModel.value},$targetString")
                        // An empty result counts as an error, which lets retryItem act on it.
                        updateItem(index, targetString, false, targetString.isEmpty())
                    }
                    is Result.ResultError -> {
                        Logger.d("targetString: ${aiModel.value},err:${result.exception.message}")
                        updateItem(index, "", false, true)
                    }
                }
            } catch (e: Exception) {
                Logger.d("targetString: ${aiModel.value},err:${e.message}")
                // Any exception during tracking, request or parsing ends in the error state with
                // loading cleared.
                updateItem(index, "", false, true)
            }
        }
    }

    /**
     * 保存选中的模型
     */
    private fun saveSelectedModels() {
        try {
            val context = EvvaBex.getInstance().context
            if (context == null) {
                Logger.d("TranslationComparisonPopWindowViewModel: context is null, cannot save selected models")
                return
            }

            // Only selected entries with a non-empty value are kept, so values "x" and "y" save as
            // "x,y"; an empty selection saves "", which loads back as no saved record.
            val selectedModelValues = items.filter { it.isSelected }.mapNotNull { it.aiModel.value }.filter { it.isNotEmpty() }.joinToString(separator = ",")

            PreferenceHelper.put(context, "translation_comparison_selected_models", selectedModelValues)
            Logger.d("TranslationComparisonPopWindowViewModel: saved selected models: $selectedModelValues")
        } catch (e: Exception) {
            Logger.d("TranslationComparisonPopWindowViewModel: error saving selected models: ${e.message}")
        }
    }

    private fun loadModels(text: String) {
        // Recorded before the empty-model check, so later retries and selections use this text
        // even when no list is built.
        lastInput = text
        val models = AiModelRepository.getInstance().models
        // With no models the previous list is left as it is and nothing is translated.
        if (models.isEmpty()) return
        val isVIP = UserManager.getInstance().isVip
        val savedModels = loadSelectedModels()

        val newItems = mutableListOf<ModelTranslationResult>()
        for (aiModel in models) {
            // Each entry gets its own copy of the model rather than the repository's instance.
            val cloned = aiModel.clone()
            // A model whose strictVipScene contains "text" counts as VIP-only here.
            val isVipScene = aiModel.strictVipScene?.contains("text") == true
            // 是否为当前选中的模型
            val isCurrentSelected = currentModel != null && currentModel!!.isNotEmpty() && TextUtils.equals(aiModel.value, currentModel)
            // 是否在历史保存的多选列表中（仅当没有当前单选时生效）
            val isInSavedSelected = (!isCurrentSelected && savedModels.isNotEmpty() && savedModels.contains(aiModel.value ?: ""))
            // 默认选择逻辑（不包含当前单选模型）：当无保存记录时，优先选择 model_multi:v4；若当前模型为 model_multi:v4，则选择 model:v3l
            var isDefaultSelected = false
            // Defaults only apply when nothing was saved; a saved selection fully decides the
            // multi-selection.
            if (savedModels.isEmpty()) {
                // With currentModel "model_multi:v4", that model is selected as current and the
                // default moves to "model:v3l", so two models are still compared.
                isDefaultSelected = aiModel.value == "model_multi:v4"
                if (!currentModel.isNullOrEmpty() && TextUtils.equals("model_multi:v4", currentModel)) {
                    isDefaultSelected = aiModel.value == "model:v3l"
                }
            }

            var selected = isCurrentSelected || isInSavedSelected || isDefaultSelected
            // The VIP restriction overrides every selection source, including the current model
            // filter.
            if (isVipScene && !isVIP) selected = false
            // Selected entries start with loading set, since a translation is launched for each of
            // them below.
            newItems.add(ModelTranslationResult(cloned, "", selected, false, false, selected))
        }

        // 更新内部列表并通过 LiveData 通知 UI
        synchronized(lock) {
            items = newItems.toMutableList()
            // Saving here writes the computed selection, so filter and default choices become the
            // saved selection for the next load.
            saveSelectedModels()
            // setValue must run on the main thread, so loadModels and its callers submitText and
            // setPendingText must be called there.
            itemsMutable.setValue(newItems)
        }

        // 针对初始选中的模型发起翻译（内部会更新 items 列表并触发 LiveData）
        for (i in newItems.indices) {
            val item = newItems[i]
            if (item.isSelected) {
                translateModel(text, item.aiModel, i)
            }
        }
    }
}
