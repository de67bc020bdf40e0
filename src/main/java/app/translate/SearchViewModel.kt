/*
 * Drives a search screen that queries a glossary and a word list through one repository and
 * exposes the results to the UI as LiveData. A call to search either loads a three-item preview of
 * both sources and then picks a display mode from which of them returned anything, or, when a word
 * is selected, goes straight to a filtered word list. The mode decides which of the two separate
 * paging states loadNextPage advances. Every page fetch clears the shared loading flag when it
 * finishes. searchText and selectedWord persist between calls, so later pages reuse the last
 * query.
 */
package app.translate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.GlossaryRepository
import app.network.Result
import com.evvabex.activity.model.GlossarySearchResponse
import com.evvabex.activity.model.GlossarySearchResult
import com.evvabex.activity.model.WordSearchResponse
import com.evvabex.activity.model.WordSearchResult
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel() {

    private val repository = GlossaryRepository()

    private val _modeLive = MutableLiveData<SearchScope>()
    val modeLive: LiveData<SearchScope> = _modeLive
    private val _glossaryPreviewLive = MutableLiveData<List<GlossarySearchResult>?>()   // 预览（最多3条）
    val glossaryPreviewLive: LiveData<List<GlossarySearchResult>?> = _glossaryPreviewLive
    private val _glossaryListLive = MutableLiveData<List<GlossarySearchResult>?>()      // 完整
    val glossaryListLive: LiveData<List<GlossarySearchResult>?> = _glossaryListLive
    private val _wordPreviewLive = MutableLiveData<List<WordSearchResult>?>()
    val wordPreviewLive: LiveData<List<WordSearchResult>?> = _wordPreviewLive
    /**
     * Set only by search and reset; both page fetches read it, so paging requests reuse the text
     * of the most recent search or reset.
     */
    var searchText = ""
        private set
    private val _wordListLive = MutableLiveData<List<WordSearchResult>?>()
    val wordListLive: LiveData<List<WordSearchResult>?> = _wordListLive
    /**
     * When non-null, search skips the previews and goes to the word list, and word requests pass
     * it as the fourth repository argument; glossary requests always pass null there.
     */
    private var selectedWord: String? = null

    private val _loadingLive = MutableLiveData<Boolean>()
    val loadingLive: LiveData<Boolean> = _loadingLive
    private val _errorMessageLive = MutableLiveData<String?>()
    val errorMessageLive: LiveData<String?> = _errorMessageLive

    private val glossaryTotalLive = MutableLiveData<Int>()
    private val wordTotalLive = MutableLiveData<Int>()

    // 字典分页
    private val glossaryTotalPagesLive = MutableLiveData<Int>()
    /**
     * Last glossary page loaded successfully; only fetchGlossaryPage moves it forward, so a failed
     * page is requested again by the next loadNextPage.
     */
    private val _pageLive = MutableLiveData<Int>()
    val pageLive: LiveData<Int> = _pageLive
    // 单词分页
    private val wordTotalPagesLive = MutableLiveData<Int>()
    private val _wordPageLive = MutableLiveData<Int>()
    val wordPageLive: LiveData<Int> = _wordPageLive
    private val _hasSearchTextLive = MutableLiveData<Boolean>()
    val hasSearchTextLive: LiveData<Boolean> = _hasSearchTextLive
    private val _glossaryHasMoreLive = MutableLiveData<Boolean>()
    val glossaryHasMoreLive: LiveData<Boolean> = _glossaryHasMoreLive
    private val _wordHasMoreLive = MutableLiveData<Boolean>()
    val wordHasMoreLive: LiveData<Boolean> = _wordHasMoreLive

    /**
     * Zero total pages for both sources makes current < totalPages false, so loadNextPage loads
     * nothing until a response has set the page counts.
     */
    init {
        _modeLive.value = SearchScope.COMBINED
        _loadingLive.value = false
        glossaryTotalLive.value = 0
        wordTotalLive.value = 0
        glossaryTotalPagesLive.value = 0
        _pageLive.value = 1
        wordTotalPagesLive.value = 0
        _wordPageLive.value = 1
        // 初始化
        _glossaryHasMoreLive.value = false
        _wordHasMoreLive.value = false
        _hasSearchTextLive.value = false
    }

    /**
     * 翻页加载
     */
    fun loadNextPage() {
        // Ignores the call while any fetch is in flight, so the same page is not appended twice;
        // fetch*Page clears the flag when done.
        if (loadingLive.value == true) return
        viewModelScope.launch {
            when (modeLive.value) {
                // Both glossary modes page the glossary; for example, with pageLive 2 and 5 total
                // pages page 3 is requested, and at page 5 nothing happens.
                SearchScope.GLOSSARY_FULL,
                SearchScope.ON_GLOSSARY_FULL  -> {
                    val current = pageLive.value ?: 1
                    val totalPages = glossaryTotalPagesLive.value ?: 0
                    if (current < totalPages) {
                        _loadingLive.value = true
                        fetchGlossaryPage(current + 1)
                    }
                }

                // ON_SEARCH_GLOSSARY shows word results filtered by selectedWord, so it pages the
                // word list, not the glossary.
                SearchScope.WORD_FULL,
                SearchScope.ON_WORD_FULL,
                SearchScope.ON_SEARCH_GLOSSARY -> {
                    val current = wordPageLive.value ?: 1
                    val totalPages = wordTotalPagesLive.value ?: 0
                    if (current < totalPages) {
                        _loadingLive.value = true
                        fetchWordPage(current + 1)
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * An empty query resets lists and counters instead of searching; selectedWord and the current
     * mode are left as they are.
     */
    fun search(searchText: String) {
        if (searchText.isEmpty()) {
            reset()
            return
        }
        this.searchText = searchText
        // Raised before the coroutine starts; it is cleared later either by fetchWordPage or by
        // updateMode and the fetch it may start.
        _loadingLive.value = true
        _errorMessageLive.value = null

        viewModelScope.launch {
            try {
                // 如果已选中单词 -> 直接进入 ON_SEARCH_GLOSSARY
                if (selectedWord != null) {
                    _glossaryHasMoreLive.value = false
                    _modeLive.value = SearchScope.ON_SEARCH_GLOSSARY
                    fetchWordPage(1)
                } else {
                    _modeLive.value = SearchScope.COMBINED
                    // Nulling both previews makes updateMode wait for both answers;
                    // previewGlossary finishes before previewWords starts, so its own updateMode
                    // call always returns early.
                    _glossaryPreviewLive.value = null
                    _wordPreviewLive.value = null
                    previewGlossary(this@SearchViewModel.searchText)
                    previewWords(this@SearchViewModel.searchText)
                }
            } catch (e: Exception) {
                // Exceptions thrown by the repository end the search here; the fallback text
                // covers exceptions without a message.
                _loadingLive.value = false
                _errorMessageLive.value = e.message ?: "搜索失败"
            }
        }
    }

    /**
     * 字典预览搜索，完成后更新模式
     */
    private suspend fun previewGlossary(searchText: String) {
        // Requests 20 entries but keeps three for the preview; the full list is fetched again when
        // the view switches. A total of 5 gives 3 previewed entries and hasMore true; a total of 3
        // gives false.
        val result = repository.searchGlossary(searchText, 1, 20, null)
        if (result is Result.ResultSuccess) {
            val data = result.data as GlossarySearchResponse
            glossaryTotalLive.value = data.total
            glossaryTotalPagesLive.value = data.total_pages
            _pageLive.value = 1
            _glossaryPreviewLive.value = data.data?.take(3) ?: emptyList()
            _glossaryHasMoreLive.value = data.total > 3
        } else if (result is Result.ResultError) {
            // An error gives an empty list, not null, so updateMode counts this source as answered
            // with no results.
            _glossaryPreviewLive.value = emptyList()
            glossaryTotalLive.value = 0
            _glossaryHasMoreLive.value = false
        }
        updateMode()
    }

    /**
     * 单词预览搜索，完成后更新模式
     */
    private suspend fun previewWords(searchText: String) {
        val result = repository.searchWords(searchText, 1, 20, selectedWord)
        if (result is Result.ResultSuccess) {
            val data = result.data as WordSearchResponse
            wordTotalLive.value = data.total
            wordTotalPagesLive.value = data.total_pages
            _wordPageLive.value = 1
            _wordPreviewLive.value = data.data?.take(3) ?: emptyList()
            _wordHasMoreLive.value = data.total > 3
        } else if (result is Result.ResultError) {
            _wordPreviewLive.value = emptyList()
            wordTotalLive.value = 0
            _wordHasMoreLive.value = false
        }
        updateMode()
    }

    private suspend fun fetchWordPage(page: Int) {
        // Page 1 replaces the list, dropping results of an earlier query; later pages append to a
        // copy, so observers receive a new list, e.g. 20 items plus a page of 20 gives 40.
        val result = repository.searchWords(searchText, page, 20, selectedWord)
        if (result is Result.ResultSuccess) {
            val data = result.data as WordSearchResponse
            if (page == 1) {
                _wordListLive.value = data.data
            } else {
                val old = wordListLive.value?.toMutableList() ?: mutableListOf()
                old.addAll(data.data ?: emptyList())
                _wordListLive.value = old
            }
            // Page and totals change only on success, so after an error the same page number is
            // requested next time.
            _wordPageLive.value = page
            wordTotalPagesLive.value = data.total_pages
            wordTotalLive.value = data.total
        } else if (result is Result.ResultError) {
            _errorMessageLive.value = result.exception.message
        }
        // Cleared after success and error alike, which lets loadNextPage run again.
        _loadingLive.value = false
    }

    private suspend fun fetchGlossaryPage(page: Int) {
        // Same flow as fetchWordPage, but for the glossary, always passing null as the fourth
        // argument and advancing pageLive.
        val result = repository.searchGlossary(searchText, page, 20, null)
        if (result is Result.ResultSuccess) {
            val data = result.data as GlossarySearchResponse
            if (page == 1) {
                _glossaryListLive.value = data.data
            } else {
                val old = glossaryListLive.value?.toMutableList() ?: mutableListOf()
                old.addAll(data.data ?: emptyList())
                _glossaryListLive.value = old
            }
            _pageLive.value = page
            glossaryTotalPagesLive.value = data.total_pages
            glossaryTotalLive.value = data.total
        } else if (result is Result.ResultError) {
            _errorMessageLive.value = result.exception.message
        }
        _loadingLive.value = false
    }

    /**
     * Needs both previews set; search clears both to null before previewing, so a single
     * finished preview cannot trigger a switch.
     */
    private fun updateMode() {
        val glossaryData = glossaryPreviewLive.value
        val wordData = wordPreviewLive.value
        if (glossaryData == null || wordData == null) return

        // 字典没有结果，单词有结果 -> 切单词完整列表
        if ((glossaryData.isEmpty()) && wordData.isNotEmpty()) {
            switchToWords(true)
            return
        }
        // 单词没有结果，字典有结果 -> 切字典完整列表
        if ((wordData.isEmpty()) && glossaryData.isNotEmpty()) {
            switchToGlossary(true)
            return
        }
        // Both empty or both non-empty: no fetch follows, so loading is cleared here; in the two
        // switch branches the started page fetch clears it instead.
        _loadingLive.value = false
        // 其余情况保持预览模式
        _modeLive.value = SearchScope.COMBINED
    }



    /**
     * flag true is what updateMode passes and gives ON_GLOSSARY_FULL; false gives GLOSSARY_FULL.
     * loadNextPage pages the glossary in both.
     */
    fun switchToGlossary(flag: Boolean = false) {
        _modeLive.value = if (flag) SearchScope.ON_GLOSSARY_FULL else SearchScope.GLOSSARY_FULL
        viewModelScope.launch {
            fetchGlossaryPage(1)
        }
    }

    /**
     * Word-list counterpart of switchToGlossary; both word modes page through wordPageLive.
     */
    fun switchToWords(flag: Boolean = false) {
        _modeLive.value = if (flag) SearchScope.ON_WORD_FULL else SearchScope.WORD_FULL
        viewModelScope.launch {
            fetchWordPage(1)
        }
    }

    /**
     * Sets the selected-word mode and reloads the first page of word results filtered by
     * selectedWord; no glossary request is made.
     */
    fun reloadGlossary() {
        _modeLive.value = SearchScope.ON_SEARCH_GLOSSARY
        viewModelScope.launch {
            fetchWordPage(1)
        }
    }

    /**
     * Only records the word and switches mode; nothing is fetched until search or reloadGlossary
     * runs.
     */
    fun setSelectedWord(word: String?) {
        selectedWord = word
        _hasSearchTextLive.value = word != null
        _modeLive.value = SearchScope.ON_SEARCH_GLOSSARY
    }

    fun showCombinedMode() {
        _modeLive.value = SearchScope.COMBINED
    }

    /**
     * Mode is left unchanged; the next search without a word goes back to the previews.
     */
    fun clearSelectedWord() {
        selectedWord = null
        _hasSearchTextLive.value = false
    }

    /**
     * Keeps mode, selectedWord and the loading flag; previews become empty lists rather than null.
     */
    fun reset() {
        searchText = ""
        _glossaryPreviewLive.value = emptyList()
        _wordPreviewLive.value = emptyList()
        _glossaryListLive.value = emptyList()
        _wordListLive.value = emptyList()
        glossaryTotalLive.value = 0
        wordTotalLive.value = 0
        // 重置“更多”按钮状态
        _glossaryHasMoreLive.value = false
        _wordHasMoreLive.value = false
        _errorMessageLive.value = null
        // 重置分页
        _pageLive.value = 1
        glossaryTotalPagesLive.value = 0
        _wordPageLive.value = 1
        wordTotalPagesLive.value = 0
    }
}
