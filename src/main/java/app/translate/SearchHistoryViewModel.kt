/*
 * Keeps a newest-first list of search terms in preferences as one comma-joined string and mirrors
 * it into LiveData. loadHistory should run first, because add and remove start from the current
 * LiveData value. Before loading, that value is null, so the stored string would be replaced by
 * the new list alone. Each change writes the preference and then sets history and isEmpty
 * together.
 */
package app.translate

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evvabex.activity.utils.PreferenceHelper

/**
 * 搜索历史ViewModel
 */
class SearchHistoryViewModel : ViewModel() {

    private val _history = MutableLiveData<List<String>>()
    val history: LiveData<List<String>> = _history

    private val _isEmpty = MutableLiveData<Boolean>()
    val isEmpty: LiveData<Boolean> = _isEmpty

    companion object {
        private const val KEY_SEARCH_HISTORY = "web_search_history"
        private const val MAX_HISTORY_SIZE = 100
    }



    fun loadHistory(context: Context) {
        val historyString = PreferenceHelper.get(context, KEY_SEARCH_HISTORY, "") as String
        val historyList = if (historyString.isNotEmpty()) {
            try {
                // For "b,,a", split gives ["b", "", "a"], and the filter leaves two terms.
                historyString.split(",").filter { it.isNotEmpty() }
            } catch (e: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }
        _history.value = historyList
        _isEmpty.value = historyList.isEmpty()
    }

    fun addSearchTerm(context: Context, searchText: String) {
        // Empty or whitespace-only text changes neither the preference nor the LiveData.
        if (searchText.isBlank()) return

        // Removing a term and then inserting it at index 0 moves a repeated term to the front, so
        // [a, b] plus b becomes [b, a].
        val currentList = _history.value?.toMutableList() ?: mutableListOf()
        // 移除重复项
        currentList.remove(searchText)
        // 添加到开头
        currentList.add(0, searchText)
        // 限制历史记录数量
        if (currentList.size > MAX_HISTORY_SIZE) {
            // Each call adds one term at most, so dropping the last and oldest entry takes 101
            // back to 100.
            currentList.removeAt(currentList.size - 1)
        }

        val historyString = currentList.joinToString(",")
        PreferenceHelper.put(context, KEY_SEARCH_HISTORY, historyString)
        _history.value = currentList
        _isEmpty.value = currentList.isEmpty()
    }

    /**
     * Removing a term that is absent still rewrites the unchanged string.
     */
    fun removeSearchTerm(context: Context, searchText: String) {
        val currentList = _history.value?.toMutableList() ?: mutableListOf()
        currentList.remove(searchText)
        
        val historyString = currentList.joinToString(",")
        PreferenceHelper.put(context, KEY_SEARCH_HISTORY, historyString)
        _history.value = currentList
        _isEmpty.value = currentList.isEmpty()
    }

    fun clearHistory(context: Context) {
        // With the key gone, loadHistory reads the default empty string and yields an empty list.
        PreferenceHelper.remove(context, KEY_SEARCH_HISTORY)
        _history.value = emptyList()
        _isEmpty.value = true
    }
}
