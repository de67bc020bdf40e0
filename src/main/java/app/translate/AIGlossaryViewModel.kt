/*
 * Holds the state of a screen that sends a source text to the server for term generation, then
 * saves that text into either an existing private glossary or a newly created one. setSourceText
 * stores the trimmed text and starts term generation and the private-glossary list load. The UI
 * then sets a mode, a glossary or a new name, and calls submit, which goes to saveGlossary either
 * directly or through addDictionary. Every state change that affects saving ends in updateCanSave,
 * and a successful save also pushes the dictionary through syncWebGlossary. One-shot messages and
 * the save flag stay set until the UI calls the matching clear method.
 */
package app.translate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.GlossaryApi
import app.api.TranslationPromptApi
import app.network.JsonUtils
import app.network.Result
import com.evvabex.activity.R
import com.evvabex.activity.model.AIGlossaryDictItem
import com.evvabex.activity.model.AIGlossaryGenerateResponse
import com.evvabex.activity.model.AIGlossaryPrivateDictListResponse
import com.evvabex.activity.model.AIGlossarySaveResponse
import com.evvabex.activity.model.Glossary
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.GlossaryManager
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.UserManager
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * AI 术语词典生成页面状态管理：生成/保存/词典选择/新建词典。
 */
class AIGlossaryViewModel(
    private val repository: GlossaryApi = GlossaryApi(),
    private val translationStyleRepository: TranslationPromptApi = TranslationPromptApi()
) : ViewModel() {

    /**
     * EXISTING saves into the selected glossary, and NEW first creates a glossary from the typed
     * name; submit and updateCanSave treat a null mode as EXISTING.
     */
    enum class DictMode {
        EXISTING,
        NEW
    }

    private val _loading = MutableLiveData(false)
    val loadingLive: LiveData<Boolean> = _loading
    private val _submitting = MutableLiveData(false)
    val submittingLive: LiveData<Boolean> = _submitting
    private val _generatedTerms = MutableLiveData<List<AIGlossaryDictItem>>(emptyList())
    val generatedTermsLive: LiveData<List<AIGlossaryDictItem>> = _generatedTerms
    private val _generatedCount = MutableLiveData(0)
    val generatedCountLive: LiveData<Int> = _generatedCount
    private val _mode = MutableLiveData(DictMode.EXISTING)
    val modeLive: LiveData<DictMode> = _mode
    private val _dictList = MutableLiveData<List<Glossary>>(emptyList())
    val dictListLive: LiveData<List<Glossary>> = _dictList
    private val _selectedGlossary = MutableLiveData<Glossary?>(null)
    val selectedGlossaryLive: LiveData<Glossary?> = _selectedGlossary
    /**
     * Holds the already-trimmed name for NEW mode, so an all-blank input counts as empty in
     * updateCanSave and submit.
     */
    private val _dictName = MutableLiveData("")
    private val dictName: LiveData<String> = _dictName
    private val _canSave = MutableLiveData(false)
    val canSaveLive: LiveData<Boolean> = _canSave

    /**
     * Two message channels: a string resource id here, or raw server text in _message; showError
     * fills only one of them per error.
     */
    private val _messageRes = MutableLiveData<Int?>()
    val messageResLive: LiveData<Int?> = _messageRes
    private val _message = MutableLiveData<String?>()
    val messageLive: LiveData<String?> = _message
    /**
     * Set only when creating a new dictionary fails, and cleared whenever the mode or the typed
     * name changes.
     */
    private val _dictNameErrorRes = MutableLiveData<Int?>(null)
    val dictNameErrorResLive: LiveData<Int?> = _dictNameErrorRes
    private val _dictNameError = MutableLiveData<String?>(null)
    val dictNameErrorLive: LiveData<String?> = _dictNameError
    private val _saveSucceeded = MutableLiveData(false)
    val saveSucceededLive: LiveData<Boolean> = _saveSucceeded

    /**
     * Empty means nothing was given; generation and submit then stop early, and canSave is forced
     * to false.
     */
    private var sourceText: String = ""
    /**
     * Used only to preselect a glossary once the private list arrives, and only when nothing is
     * selected yet.
     */
    private var selectedGlossaryId: String? = null
    private var url: String? = null

    private fun clearDictNameError() {
        _dictNameErrorRes.value = null
        _dictNameError.value = null
    }

    fun submit() {
        // Ignores repeated taps while a save is running; the flag is raised inside the coroutine
        // so that updateCanSave disables saving for the whole request.
        if (_submitting.value == true) return
        val text = sourceText
        if (text.isEmpty()) {
            _messageRes.value = R.string.ai_glossary_result_invalid_record
            return
        }

        viewModelScope.launch {
            _submitting.value = true
            updateCanSave()
            when (_mode.value ?: DictMode.EXISTING) {
                DictMode.EXISTING -> {
                    val glossaryName =
                        _selectedGlossary.value?.nameRequest?.trim().orEmpty()
                    if (glossaryName.isEmpty()) {
                        _submitting.value = false
                        _messageRes.value = R.string.ai_glossary_result_select_dict_required
                        updateCanSave()
                        // return@launch skips the shared reset at the end, which is why submitting
                        // is cleared and canSave recomputed right before it.
                        return@launch
                    }
                    val eventParams = JSONObject()
                    // If building the tracking parameters fails, the error is only printed, and
                    // the event is still sent with whatever was put.
                    try {
                        eventParams.put("user_id", UserManager.getInstance().userId)
                        eventParams.put("glossary_name", glossaryName)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    DataTrackingUtil.trackEventObject("submit_terms_add_into_glossary", eventParams)
                    // saveGlossary suspends until the response is handled, so submitting is
                    // cleared only after the save and sync have finished.
                    saveGlossary(glossaryName)
                }

                DictMode.NEW -> {
                    val name = _dictName.value?.trim().orEmpty()
                    if (name.isEmpty()) {
                        _submitting.value = false
                        _messageRes.value = R.string.ai_glossary_result_new_dict_required
                        updateCanSave()
                        return@launch
                    }
                    // Creates the glossary and, on success, saves the text into it within the same
                    // call.
                    addDictionary(name)
                }
            }
            _submitting.value = false
            updateCanSave()
        }
    }

    fun generateTerms() {
        val text = sourceText
        if (text.isEmpty()) {
            return
        }
        _loading.value = true
        viewModelScope.launch {
            when (val result = repository.fetchGenerateStatus(text)) {
                is Result.ResultSuccess -> {
                    val feature = result.data as AIGlossaryGenerateResponse
                    // A non-zero error_code shows the server message or request_failed; loading is
                    // cleared here because return@launch skips the final reset.
                    if (feature.error_code != 0) {
                        showError(feature.message, R.string.request_failed)
                        _loading.value = false
                        return@launch
                    }
                    // A missing dict list becomes an empty list, so the count shows 0 instead of
                    // keeping the old terms.
                    val list = feature.data?.dict ?: emptyList()
                    _generatedTerms.value = list
                    _generatedCount.value = list.size
                }

                is Result.ResultError -> {
                    _messageRes.value = R.string.net_error
                }
            }
            _loading.value = false
        }
    }

    /**
     * Fails silently when there is no user, the request fails or error_code is non-zero, and the
     * previous list stays in place.
     */
    fun loadPrivateDicts() {
        val userId = UserManager.getInstance().userId?.trim().orEmpty()
        if (userId.isEmpty()) return

        viewModelScope.launch {
            when (val result = repository.listUserEntries(userId)) {
                is Result.ResultSuccess -> {
                    val gson = result.data as AIGlossaryPrivateDictListResponse
                    if (gson.error_code != 0) return@launch

                    val list = repository.parseGlossaryList(gson.dict_list)
                    _dictList.value = list
                    // Runs after the list is published, so a preselected id can only match
                    // glossaries in this response.
                    selectGlossaryById(list)
                }

                is Result.ResultError -> {}
            }
        }
    }

    fun selectGlossary(glossary: Glossary) {
        _selectedGlossary.value = glossary
        updateCanSave()
    }

    fun setSourceText(text: String?) {
        // A blank text reports an invalid record and starts no request; otherwise generation and
        // the list load run as two separate coroutines.
        sourceText = text?.trim().orEmpty()
        if (sourceText.isEmpty()) {
            _messageRes.value = R.string.ai_glossary_result_invalid_record
            updateCanSave()
            return
        }
        generateTerms()
        loadPrivateDicts()
    }

    fun setSelectedGlossaryId(id: String?) {
        selectedGlossaryId = id?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun setUrl(url: String?) {
        this.url = url?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun setMode(newMode: DictMode) {
        // Setting the same mode again changes nothing, so the name errors are not cleared by it.
        if (_mode.value == newMode) return
        _mode.value = newMode
        clearDictNameError()
        updateCanSave()
    }

    fun setDictName(name: String?) {
        _dictName.value = name?.trim().orEmpty()
        clearDictNameError()
        updateCanSave()
    }

    fun clearSaveSucceeded() {
        _saveSucceeded.value = false
    }

    fun clearMessageRes() {
        _messageRes.value = null
    }

    fun clearMessage() {
        _message.value = null
    }

    private fun showError(serverMessage: String?, fallbackRes: Int) {
        // Server text wins when it is non-empty; otherwise the fallback resource is shown.
        if (!serverMessage.isNullOrEmpty()) {
            _message.value = serverMessage
        } else {
            _messageRes.value = fallbackRes
        }
    }

    private suspend fun saveGlossary(glossaryName: String) {
        // Sends the glossary name with the whole source text, not the generated term list; success
        // needs both a successful result and error_code 0.
        when (val result = repository.saveAiGlossary(glossaryName, sourceText)) {
            is Result.ResultSuccess -> {
                val gson = result.data as AIGlossarySaveResponse
                if (gson.error_code != 0) {
                    showError(gson.message, R.string.save_failed)
                    return
                }

                val savedDictName = glossaryName.trim()
                // Sync runs before the success message and flag, so the UI sees saveSucceeded only
                // after the dictionary update has returned.
                syncWebGlossary(savedDictName)
                _messageRes.value = R.string.save_success
                _saveSucceeded.value = true
            }

            is Result.ResultError -> {
                _messageRes.value = R.string.save_failed
            }
        }
    }

    /**
     * 词典条目写入成功后，自动触发自定义词典更新并记录当前词典。
     */
    private suspend fun syncWebGlossary(dictName: String) {
        if (dictName.isEmpty()) return

        val settings = AppSession.getInstance()
        val commonDict = settings.webCommonDict?.nameRequest
        val payload = hashMapOf<String, Any>()
        // For example, a common dict named A and a saved name B give dict_name = {common_dict:
        // [A], custom_dict: [B]}; with no common dict, common_dict is an empty list.
        val dictPayload = hashMapOf<String, Any>(
            "common_dict" to (commonDict?.let { arrayListOf(it) } ?: arrayListOf<String>()),
            "custom_dict" to arrayListOf(dictName)
        )

        // user_id and url are added only when present, so the request may carry neither.
        UserManager.getInstance().userId?.takeIf { it.isNotEmpty() }?.let {
            payload["user_id"] = it
        }
        url?.let {
            payload["url"] = it
        }
        payload["dict_name"] = dictPayload

        when (translationStyleRepository.updateDict(payload)) {
            is Result.ResultSuccess -> {
                // Only a glossary found by name in the currently loaded list is stored; if none
                // matches, AppSession keeps its previous custom dict.
                val selectedDict = _dictList.value.orEmpty().find { it.nameRequest == dictName }
                if (selectedDict != null) {
                    AppSession.getInstance().webCustomDict = selectedDict
                }
            }

            else -> {
                AgentLogger.log("syncWebGlossaryAfterSave setWebGlossary failed")
            }
        }
    }

    private fun selectGlossaryById(list: List<Glossary>) {
        // Never replaces a selection the user already made.
        if (_selectedGlossary.value != null) {
            return
        }
        selectedGlossaryId?.let { id ->
            list.find { it.id == id }?.let {
                _selectedGlossary.value = it
                updateCanSave()
            }
        }
    }

    private fun updateCanSave() {
        // Saving is blocked during a request or without text; otherwise EXISTING needs a selected
        // glossary and NEW a non-empty name.
        if (_submitting.value == true || sourceText.isEmpty()) {
            _canSave.value = false
            return
        }
        _canSave.value = when (_mode.value ?: DictMode.EXISTING) {
            DictMode.EXISTING -> _selectedGlossary.value != null
            DictMode.NEW -> !_dictName.value.isNullOrEmpty()
        }
    }

    private suspend fun addDictionary(dictName: String) {
        val userId = UserManager.getInstance().userId?.trim().orEmpty()

        // Without a logged-in user, a login prompt is shown and no request is made.
        if (userId.isEmpty()) {
            _messageRes.value = R.string.login_first
            return
        }

        when (val result = repository.addUserEntry(userId, dictName)) {
            is Result.ResultSuccess -> {
                // Refreshes the shared glossaries and this screen's list, then saves the text into
                // the new dictionary; loadPrivateDicts only launches its request, so the save does
                // not wait for it.
                GlossaryManager.instance.fetchUserGlossaries(userId)
                clearDictNameError()
                loadPrivateDicts()
                saveGlossary(dictName)
            }

            is Result.ResultError -> {
                // The exception message is parsed as JSON; only the exact text "dict name already
                // existed" gives dict_already_exists, and any other text, a null message or a
                // parse failure keeps add_failed.
                var resId = R.string.add_failed
                try {
                    result.exception?.let { e ->
                        val feature = JSONObject(e.message!!)
                        val serverError = JsonUtils.optString(feature, "message")
                        AgentLogger.log(serverError ?: "")
                        if ("dict name already existed" == serverError) {
                            resId = R.string.dict_already_exists
                        }
                    }
                } catch (ignored: Exception) {
                }
                // The error goes to the name field rather than the general message channel.
                _dictNameErrorRes.value = resId
                _dictNameError.value = null
            }
        }
    }
}
