/*
 * Validates glossary text, submits it through GlossaryApi with the web target language, and
 * reports the outcome through four LiveData fields: loading, errorMessage, timeout and submitted.
 * A successful submit with a non-empty generate id records a pending task in AiGlossaryTaskManager
 * and starts AIGlossaryGenerateStatusService. Otherwise an error resource id is published.
 * submitGlossary sets loading to true but never clears it, so the UI has to call stopLoading.
 */
package app.translate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.GlossaryApi
import app.core.AppInitializer
import app.network.HttpException
import app.network.Result
import com.evvabex.activity.R
import com.evvabex.activity.model.AIGlossaryGenerateResponse
import com.evvabex.activity.service.AIGlossaryGenerateStatusService
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.LanguageManager
import kotlinx.coroutines.launch

class AiGlossaryViewModel(
    private val repository: GlossaryApi = GlossaryApi(),
) : ViewModel() {
    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    /**
     * Holds a string resource id rather than text; null means no error, which is what
     * clearErrorMessage restores.
     */
    private val _errorMessage = MutableLiveData<Int?>()
    val errorMessage: LiveData<Int?> = _errorMessage

    /**
     * startLoading sets 40_000, a submit that returns an empty id sets 0, and a request error sets
     * null.
     */
    private val _timeout = MutableLiveData<Int?>()
    val timeout: LiveData<Int?> = _timeout

    private val _submitted = MutableLiveData(false)
    val submitted: LiveData<Boolean> = _submitted

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    fun stopLoading() {
        _loading.value = false
        _submitted.value = false
    }

    /**
     * Sets loading, timeout and submitted together, so observers see one consistent "in progress"
     * state.
     */
    fun startLoading() {
        _loading.value = true
        _timeout.value = 40_000
        _submitted.value = true
    }

    fun submitGlossary(
        content: String,
        inputLang: String?,
    ) {
        val trimmedContent = content.trim()
        // The length is checked after trimming, so "   abc   " counts as 3 characters and is
        // rejected, while a 10-character string passes.
        if (trimmedContent.length < 10) {
            _errorMessage.value = R.string.ai_glossary_min_content_length
            return
        }
        // A null language code becomes an empty string, so the request always carries a non-null
        // target language.
        val targetLang = LanguageManager.getInstance().webLanguage2.language_code ?: ""
        _loading.value = true

        // The coroutine runs in viewModelScope, so it is cancelled when the ViewModel is cleared
        // and then none of the LiveData updates below happen.
        viewModelScope.launch {
            val result =
                repository.generateAiGlossary(
                    trimmedContent,
                    targetLang,
                    inputLang,
                )
            when (result) {
                is Result.ResultSuccess -> {
                    // A null response body or a null id is turned into an empty string, and the id
                    // is trimmed, so an id made only of whitespace counts as missing.
                    val dictGenerateId = (result.data as AIGlossaryGenerateResponse).data?.dict_generate_id?.trim().orEmpty()
                    if (dictGenerateId.isNotEmpty()) {
                        // The pending task is recorded before the status service is started, and
                        // the service is started with the application context instead of a UI
                        // context.
                        AiGlossaryTaskManager.updatePendingTask(true, dictGenerateId)
                        AIGlossaryGenerateStatusService.start(AppInitializer.context)
                        AgentLogger.logMessage("ai glossary submit success", mapOf("dictGenerateId" to dictGenerateId))
                        _submitted.value = true
                    } else {
                        // A success without an id is handled as a failure, but submitted is left
                        // as it was.
                        _errorMessage.value = R.string.ai_glossary_error_submit_failed
                        _timeout.value = 0
                    }
                }

                is Result.ResultError -> {
                    if (result.exception is HttpException) {
                        val exception = result.exception.errorDetail
                    }
                    // On a request error the timeout is cleared, an error message is shown and
                    // submitted is set to false.
                    _errorMessage.value = R.string.ai_glossary_error_submit_failed
                    _timeout.value = null
                    _submitted.value = false
                }
            }
        }
    }

    companion object
}
