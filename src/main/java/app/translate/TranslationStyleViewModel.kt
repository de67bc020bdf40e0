/*
 * Keeps the list of saved translation styles for a screen and deletes styles through
 * TranslationPromptApi. Both calls run on viewModelScope. A successful delete reloads the list and
 * clears any session style that pointed to the deleted id. Failed requests change nothing.
 */
package app.translate

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.TranslationPromptApi
import app.network.Result
import com.evvabex.activity.model.TranslationStyleModel
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.AppSession
import kotlinx.coroutines.launch

class TranslationStyleViewModel : ViewModel() {
    // API 实例
    var repository = TranslationPromptApi()
        private set

    // 状态管理
    private val _styles = MutableLiveData<List<TranslationStyleModel>>()
    val styles: LiveData<List<TranslationStyleModel>> = _styles

    fun deleteStyle(id: String?) {
        try {
            viewModelScope.launch {
                val result = repository.deletePrompt(id)
                when (result) {
                    is Result.ResultSuccess -> {
                        // The reload starts its own coroutine and is not awaited, so the session
                        // cleanup below runs before the new list arrives.
                        loadStyles()
                        if (AppSession.getInstance().textStyle != null) {
                            val textStyle = AppSession.getInstance().textStyle
                            // TextUtils.equals counts two nulls as equal, so a null id also clears
                            // a style whose _id is null.
                            if (TextUtils.equals(id, textStyle?._id)) {
                                AppSession.getInstance().textStyle = null
                            }
                        }
                        if (AppSession.getInstance().webStyle != null) {
                            val webStyle = AppSession.getInstance().webStyle
                            if (TextUtils.equals(id, webStyle?._id)) {
                                AppSession.getInstance().webStyle = null
                            }
                        }
                    }
                    is Result.ResultError -> {
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message)
        }
    }

    fun loadStyles() {
        try {
            viewModelScope.launch {
                val result = repository.listPrompts(true, false)
                when (result) {
                    is Result.ResultSuccess -> {
                        // Replaces the whole list in one step; value is safe here because
                        // viewModelScope runs on the main thread.
                        _styles.value = result.data as List<TranslationStyleModel>
                    }
                    is Result.ResultError -> {
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message)
        }
    }
}
