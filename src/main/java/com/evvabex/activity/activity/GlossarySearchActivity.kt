/*
 * Runs a search screen over glossaries and their words and shows the results from SearchViewModel
 * in one of two panes: a scrolling combined preview, or one full-screen list whose adapter changes
 * with the current mode. A search starts when the keyboard's search, send or Enter action fires.
 * After 500 ms it hands the trimmed keyword to all four adapters and then asks the view model to
 * search. The view model's LiveData then drives pane choice, list contents, paging, loading and
 * empty states through the observers. Several pieces of state work together here: dictId and
 * dictName set an optional glossary filter, pendingSearch holds the delayed search, skipNextClear
 * links the clear button to the TextWatcher, and loadingMore gates paging. Row actions open
 * GlossaryActivity or AddGlossaryEntryActivity, or confirm a delete through a popup.
 */
package com.evvabex.activity.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.GlossaryAdapter3
import app.adapter.WordSearchAdapter
import com.evvabex.activity.common.BaseActivity
import app.network.ApiClient3
import app.translate.SearchScope
import app.translate.SearchViewModel
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.model.GlossarySearchResult
import com.evvabex.activity.model.WordSearchResult
import com.evvabex.activity.popupwindow.DeleteEntryPopupWindow
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity hosting the glossary and word search; all UI state lives in the view fields below plus
 * a few flags, while search data comes from SearchViewModel.
 */
class GlossarySearchActivity : BaseActivity() {

    private lateinit var backButton: TextView
    private lateinit var searchEdit: EditText
    private lateinit var clearButton: ImageView
    private lateinit var dictFilterLayout: LinearLayout
    private lateinit var dictFilterName: TextView
    private lateinit var dictFilterClose: LinearLayout
    private lateinit var contentScrollView: NestedScrollView
    private lateinit var glossarySection: LinearLayout
    private lateinit var glossaryRecycler: RecyclerView
    private lateinit var glossaryMoreButton: TextView
    private lateinit var wordSection: LinearLayout
    private lateinit var wordRecycler: RecyclerView
    private lateinit var wordMoreButton: TextView
    private lateinit var emptyView: LinearLayout
    private lateinit var loadingView: ProgressBar

    private lateinit var fullScreenHeader: LinearLayout
    private lateinit var fullScreenLayout: ConstraintLayout
    private lateinit var fullScreenTitle: TextView
    private lateinit var fullScreenTitleClose: ImageView
    private lateinit var fullScreenRefresh: SwipeRefreshLayout
    private lateinit var fullScreenRecycler: RecyclerView
    private lateinit var fullEmptyView: LinearLayout
    private lateinit var viewModel: SearchViewModel

    /**
     * Preview adapters fill the two recyclers inside the combined scroll view, and the full
     * adapters take turns on the single fullScreenRecycler.
     */
    private lateinit var glossaryPreviewAdapter: GlossaryAdapter3
    private lateinit var wordPreviewAdapter: WordSearchAdapter
    private lateinit var glossaryFullAdapter: GlossaryAdapter3
    private lateinit var wordFullAdapter: WordSearchAdapter

    /**
     * Read from the "dict_id" and "dict_name" extras; they act as a filter only when both are
     * non-empty, and closing the filter chip sets both back to null.
     */
    private var dictId: String? = null
    private var dictName: String? = null

    /**
     * Bound to the main looper so the delayed search runnable runs on the UI thread and can touch
     * views and adapters directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The one delayed search still waiting to run; each editor action removes it before scheduling
     * a new one, and onDestroy removes it so it cannot run after the screen is gone.
     */
    private var pendingSearch: java.lang.Runnable? = null
    /**
     * Set by the clear button just before it empties the text, so the TextWatcher's empty-text
     * branch consumes the flag instead of starting a fade-out on a button that is already hidden.
     */
    private var skipNextClear = false
    /**
     * True from a loadMore request until the next full-list update arrives, so further scroll
     * events in between do not ask for the same page again.
     */
    private var loadingMore: Boolean = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100, used by every GlossaryActivity launch here, forwards RESULT_OK to
        // this screen's own caller; other codes reach only super.
        if (requestCode == 100 && resultCode == android.app.Activity.RESULT_OK) {
            setResult(android.app.Activity.RESULT_OK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_glossary_search)
        StatusBarUtil.setDefaultNavigationBar(this@GlossarySearchActivity)

        // Scoped to this activity, so searchText and the LiveData values persist across
        // configuration changes and are what onResume searches with again.
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        dictId = intent.getStringExtra("dict_id")
        dictName = intent.getStringExtra("dict_name")

        // Order matters: views must be bound before adapters attach to recyclers, adapters must
        // exist before observers can push data into them, and applyDictFilter needs both the views
        // and the view model.
        bindViews()
        setupAdapters()
        observeViewModel()
        setupListeners()

        applyDictFilter()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Whenever the screen comes back to the foreground with a stored non-empty search,
            // such as after returning from a glossary or edit screen, the same keyword is searched
            // again; any exception is only printed.
            if (viewModel.searchText.isNotEmpty()) {
                setSearchKeyword(viewModel.searchText)
                KeyboardUtils2.hideKeyboard(searchEdit)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a scheduled search from running against a destroyed activity.
        pendingSearch?.let { handler.removeCallbacks(it) }
    }

    private fun applyDictFilter() {
        // Each of dictId and dictName must be non-null and non-empty; if either fails, the method
        // returns without applying any filter.
        val dictIdVal = dictId ?: return
        if (dictIdVal.isEmpty()) return
        val dictNameVal = dictName ?: return
        if (dictNameVal.isEmpty()) return
        // The glossary id goes to the view model as the selection, and the chip shows the glossary
        // name.
        viewModel.setSelectedWord(dictIdVal)
        dictFilterLayout.visibility = View.VISIBLE
        dictFilterName.text = dictNameVal
    }

    private fun bindViews() {
        backButton = findViewById(R.id.back_button)
        searchEdit = findViewById(R.id.search_edit)
        clearButton = findViewById(R.id.clear_button)
        dictFilterLayout = findViewById(R.id.dict_filter_layout)
        dictFilterName = findViewById(R.id.dict_filter_name)
        dictFilterClose = findViewById(R.id.dict_filter_close)
        contentScrollView = findViewById(R.id.content_scroll_view)
        glossarySection = findViewById(R.id.glossary_section)
        glossaryRecycler = findViewById(R.id.glossary_recycler)
        glossaryMoreButton = findViewById(R.id.glossary_more_button)
        wordSection = findViewById(R.id.word_section)
        wordRecycler = findViewById(R.id.word_recycler)
        wordMoreButton = findViewById(R.id.word_more_button)
        emptyView = findViewById(R.id.empty_view)
        loadingView = findViewById(R.id.loading_view)

        fullScreenHeader = findViewById(R.id.full_screen_header)
        fullScreenLayout = findViewById(R.id.full_screen_layout)
        fullScreenTitle = findViewById(R.id.full_screen_title)
        fullScreenRefresh = findViewById(R.id.full_screen_refresh)
        fullScreenRecycler = findViewById(R.id.full_screen_recycler)
        fullScreenTitleClose = findViewById(R.id.full_screen_title_close)
        fullEmptyView = findViewById(R.id.full_empty_view)

        // Puts the cursor in the search field as soon as the screen opens.
        searchEdit.requestFocus()
    }

    private fun setupAdapters() {
        // The adapters pass each clicked item untyped, so every callback casts it to the result
        // type its list holds.
        glossaryPreviewAdapter = GlossaryAdapter3(this) { openGlossaryResult(it as GlossarySearchResult) }
        glossaryRecycler.layoutManager = LinearLayoutManager(this)
        glossaryRecycler.adapter = glossaryPreviewAdapter

        wordPreviewAdapter = WordSearchAdapter(
            this,
            { openWordDetail(it as WordSearchResult) },
            { editWord(it as WordSearchResult) },
            { deleteWord(it as WordSearchResult) }
        )
        wordRecycler.layoutManager = LinearLayoutManager(this)
        wordRecycler.adapter = wordPreviewAdapter

        // Separate full-list instances so a full-screen list can page and refresh without changing
        // what the previews show.
        glossaryFullAdapter = GlossaryAdapter3(this) { openGlossarySearchResult(it as GlossarySearchResult) }
        wordFullAdapter = WordSearchAdapter(
            this,
            { showWordDetail(it as WordSearchResult) },
            { editWordFromSearch(it as WordSearchResult) },
            { promptDeleteWord(it as WordSearchResult) }
        )
        fullScreenRecycler.layoutManager = LinearLayoutManager(this)
        // Only the full-screen list pages; the preview recyclers inside the scroll view have no
        // scroll listener.
        fullScreenRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // For example, with 20 items, reaching position 17 satisfies the check below (17
                // >= 20 - 3). The total > 0 term keeps an empty list from triggering, since 0 >=
                // -3 would otherwise be true.
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                val total = layoutManager.getItemCount()
                // Load the next page once the list is scrolled to within three items of its end
                if (!loadingMore && lastVisible >= total - 3 && total > 0) {
                    loadMore()
                }
            }
        })
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
            Tracker.onClick(it)
            finish()
        }
        // Removing the filter clears the view model selection, restores the default hint and drops
        // dictId and dictName, then searches the current trimmed text again without the filter;
        // with blank text, no search runs.
        dictFilterClose.setOnClickListener {
            Tracker.onClick(it)
            dictFilterLayout.visibility = View.GONE
            viewModel.clearSelectedWord()
            searchEdit.setHint(getString(R.string.search_glossary_keyword))
            dictId = null
            dictName = null
            val trimmed = (searchEdit.text?.toString() ?: "").trim()
            if (trimmed.isNotEmpty()) {
                KeyboardUtils2.hideKeyboard(searchEdit)
                setSearchKeyword(trimmed)
            }
        }
        clearButton.setOnClickListener {
            Tracker.onClick(it)
            // Cancels any running fade and sets skipNextClear before clearing the text, because
            // clearing fires onTextChanged at once. The alpha and scale are reset so the next
            // fade-in starts from a known state.
            clearButton.animate().cancel()
            skipNextClear = true
            clearButton.visibility = View.GONE
            clearButton.alpha = 1f
            clearButton.scaleX = 1f
            clearButton.scaleY = 1f
            searchEdit.text.clear()
            viewModel.reset()
        }
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Whitespace-only text counts as empty. The fade-out runs only when the button is
                // visible, and its end action puts alpha back to 1 after hiding the button.
                if (s.isNullOrEmpty() || s.toString().trim().isEmpty()) {
                    if (!skipNextClear) {
                        if (clearButton.visibility == View.VISIBLE) {
                            clearButton.animate().alpha(0f).setDuration(150L)
                                .withEndAction {
                                    clearButton.visibility = View.GONE
                                    clearButton.alpha = 1f
                                }.start()
                        }
                    } else {
                        skipNextClear = false
                    }
                } else if (clearButton.visibility == View.GONE) {
                    clearButton.alpha = 0f
                    clearButton.visibility = View.VISIBLE
                    clearButton.animate().alpha(1f).setDuration(150L).start()
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Strips leading whitespace as it is typed, so "  abc" becomes "abc" with the
                // cursor at 3. The watcher is detached during setText so the replacement does not
                // re-enter this method.
                val sanitized = s.toString().trimStart()
                if (s.toString() != sanitized) {
                    searchEdit.removeTextChangedListener(this)
                    searchEdit.setText(sanitized)
                    searchEdit.setSelection(sanitized.length)
                    searchEdit.addTextChangedListener(this)
                }
            }
        })
        searchEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Accepts the keyboard's search or send action or an Enter key event. Any earlier
                // pending search is cancelled first, so several presses within 500 ms give one
                // search with the latest keyword.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    pendingSearch?.let { handler.removeCallbacks(it) }
                    val keyword = searchEdit.text?.toString()?.trim() ?: ""
                    if (keyword.isNotEmpty()) {
                        // After the delay, the runnable logs a "search_glossary" event with the
                        // user id and keyword (a failure there is printed and does not stop the
                        // search), hides the keyboard, resets the view model and then searches.
                        val task = java.lang.Runnable {
                            try {
                                val params = JSONObject().apply {
                                    put("user_id", UserManager.instance.userId)
                                    put("keywords", keyword)
                                }
                                DataTrackingUtil.trackEventObject("search_glossary", params)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            KeyboardUtils2.hideKeyboard(searchEdit)
                            viewModel.reset()
                            setSearchKeyword(keyword)
                        }
                        pendingSearch = task
                        handler.postDelayed(task, 500L)
                    } else {
                        // A blank keyword resets the view model at once, with no delay or
                        // tracking.
                        viewModel.reset()
                    }
                    // Returning true consumes the handled action; any other action returns false
                    // and keeps its default handling.
                    return true
                }
                return false
            }
        })

        // These buttons only switch the view model's mode; the pane change then comes back through
        // modeLive and applyViewState.
        glossaryMoreButton.setOnClickListener {
            Tracker.onClick(it)
            viewModel.switchToGlossary()
        }
        wordMoreButton.setOnClickListener {
            Tracker.onClick(it)
            viewModel.switchToWords()
        }
        fullScreenTitleClose.setOnClickListener {
            Tracker.onClick(it)
            viewModel.showCombinedMode()
        }
        fullScreenRefresh.setOnRefreshListener { onRefresh() }
    }

    private fun observeViewModel() {
        // Every observer is tied to this activity's lifecycle, and null list values are turned
        // into empty lists before they reach the update methods.
        viewModel.modeLive.observe(this) { mode ->
            applyViewState(mode)
        }
        viewModel.hasSearchTextLive.observe(this) { hasText ->
            updateGlossarySectionVisibility(hasText)
        }
        viewModel.glossaryPreviewLive.observe(this) { updateGlossaryPreview(it.orEmpty()) }
        viewModel.wordPreviewLive.observe(this) { updateWordPreview(it.orEmpty()) }
        viewModel.glossaryListLive.observe(this) { updateGlossaryFull(it.orEmpty()) }
        viewModel.wordListLive.observe(this) { updateWordFull(it.orEmpty()) }
        viewModel.loadingLive.observe(this) { updateLoading(it) }
        viewModel.glossaryHasMoreLive.observe(this) { updateGlossaryMoreButton(it) }
        viewModel.wordHasMoreLive.observe(this) { updateWordMoreButton(it) }
        viewModel.errorMessageLive.observe(this) { showToast(it) }
    }

    private fun onRefresh() {
        val keyword = (searchEdit.text?.toString() ?: "").trim()
        // With a blank keyword the swipe spinner is stopped at once. Otherwise each full-screen
        // mode maps to its reload call, with the ON_ variants passing true; COMBINED or a null
        // mode does nothing.
        if (keyword.length <= 0) {
            fullScreenRefresh.isRefreshing = false
        } else {
            fullScreenRefresh.isRefreshing = true
            when (viewModel.modeLive.value) {
                SearchScope.GLOSSARY_FULL -> viewModel.switchToGlossary()
                SearchScope.WORD_FULL -> viewModel.switchToWords()
                SearchScope.ON_GLOSSARY_FULL -> viewModel.switchToGlossary(true)
                SearchScope.ON_WORD_FULL -> viewModel.switchToWords(true)
                SearchScope.ON_SEARCH_GLOSSARY -> viewModel.reloadGlossary()
                else -> { }
            }
        }
    }

    /**
     * Gives the keyword to all four adapters before the search starts, so every result arriving
     * later is shown with that keyword. Used by onResume, closing the filter, the editor action
     * and a successful delete.
     */
    private fun setSearchKeyword(keyword: String) {
        glossaryPreviewAdapter.setKeyword(keyword)
        wordPreviewAdapter.setKeyword(keyword)
        glossaryFullAdapter.setKeyword(keyword)
        wordFullAdapter.setKeyword(keyword)
        viewModel.search(keyword)
    }

    private fun loadMore() {
        // Skips the request while the view model reports loading; otherwise it sets loadingMore
        // before asking for the next page.
        if (viewModel.loadingLive.value == true) return
        loadingMore = true
        viewModel.loadNextPage()
    }

    private fun updateGlossarySectionVisibility(hasText: Boolean) {
        // The section is hidden whenever the view model reports search text and shown when it does
        // not.
        glossarySection.visibility = if (hasText) View.GONE else View.VISIBLE
    }

    private fun updateGlossaryPreview(items: List<GlossarySearchResult>) {
        // While search text exists, the glossary preview stays hidden whatever the items are;
        // otherwise an empty list hides the section and a non-empty one shows and fills it.
        val hasText = viewModel.hasSearchTextLive.value ?: false
        if (hasText) {
            glossarySection.visibility = View.GONE
            return
        }
        if (items.isEmpty()) {
            glossarySection.visibility = View.GONE
        } else {
            glossarySection.visibility = View.VISIBLE
            glossaryPreviewAdapter.setItems(items)
        }
    }

    private fun updateWordPreview(items: List<WordSearchResult>) {
        // An empty word preview hides its section; otherwise the adapter's contents are replaced
        // with the new items.
        if (items.isEmpty()) {
            wordSection.visibility = View.GONE
        } else {
            wordSection.visibility = View.VISIBLE
            wordPreviewAdapter.replaceAll(items)
        }
    }

    private fun updateGlossaryFull(items: List<GlossarySearchResult>) {
        // Page 1 replaces the list and any later page is appended, so page 2's items follow page
        // 1's. Either way loadingMore is cleared so scrolling can request the next page.
        if (viewModel.pageLive.value == 1) {
            glossaryFullAdapter.setItems(items)
        } else {
            glossaryFullAdapter.addItems(items)
        }
        loadingMore = false
    }

    private fun updateWordFull(items: List<WordSearchResult>) {
        // Word paging has its own counter, wordPageLive, separate from the glossary's pageLive.
        if (viewModel.wordPageLive.value == 1) {
            wordFullAdapter.replaceAll(items)
        } else {
            wordFullAdapter.addResults(items)
        }
        loadingMore = false
    }

    private fun updateLoading(loading: Boolean) {
        // The loading spinner follows the flag in every mode. Full-screen modes also stop the
        // swipe spinner when loading ends and recompute the full-screen empty view, COMBINED
        // recomputes the preview empty view, and a null mode only toggles the spinner.
        when (viewModel.modeLive.value) {
            SearchScope.GLOSSARY_FULL,
            SearchScope.WORD_FULL,
            SearchScope.ON_GLOSSARY_FULL,
            SearchScope.ON_WORD_FULL,
            SearchScope.ON_SEARCH_GLOSSARY -> {
                loadingView.visibility = if (loading) View.VISIBLE else View.GONE
                if (!loading) {
                    fullScreenRefresh.isRefreshing = false
                }
                updateFullEmptyView()
            }
            SearchScope.COMBINED -> {
                loadingView.visibility = if (loading) View.VISIBLE else View.GONE
                updateEmptyView()
            }
            else -> {
                loadingView.visibility = if (loading) View.VISIBLE else View.GONE
            }
        }
    }

    private fun updateGlossaryMoreButton(hasMore: Boolean) {
        glossaryMoreButton.visibility = if (hasMore) View.VISIBLE else View.GONE
    }

    private fun updateWordMoreButton(hasMore: Boolean) {
        wordMoreButton.visibility = if (hasMore) View.VISIBLE else View.GONE
    }

    /**
     * The combined glossary preview uses this; it launches with request code 100 so a RESULT_OK is
     * forwarded through onActivityResult.
     */
    private fun openGlossaryResult(result: GlossarySearchResult) {
        val intent = Intent(this, GlossaryActivity::class.java)
        intent.putExtra("dict_name", result.name)
        intent.putExtra("dict_id", result.id)
        intent.putExtra("trans_type", result.trans_type)
        startActivityForResult(intent, 100)
    }

    /**
     * The full-screen glossary list uses this, with the same extras and request code as
     * openGlossaryResult.
     */
    private fun openGlossarySearchResult(result: GlossarySearchResult) {
        val intent = Intent(this, GlossaryActivity::class.java)
        intent.putExtra("dict_name", result.name)
        intent.putExtra("dict_id", result.id)
        intent.putExtra("trans_type", result.trans_type)
        startActivityForResult(intent, 100)
    }

    private fun updateFullEmptyView() {
        // The empty view shows only when both full lists are empty, nothing is loading and the
        // keyword is not blank. For example, 3 words and no glossaries keeps it hidden even while
        // the glossary list is the one on screen.
        val loading = viewModel.loadingLive.value == true
        val keyword = (searchEdit.text?.toString() ?: "").trim()
        val glossaryEmpty = viewModel.glossaryListLive.value.isNullOrEmpty()
        val wordEmpty = viewModel.wordListLive.value.isNullOrEmpty()
        fullEmptyView.visibility = if (glossaryEmpty && wordEmpty && !loading && keyword.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun updateEmptyView() {
        // Same rule as updateFullEmptyView, applied to the two preview lists and the combined
        // pane's empty view.
        val glossaryEmpty = viewModel.glossaryPreviewLive.value.isNullOrEmpty()
        val wordEmpty = viewModel.wordPreviewLive.value.isNullOrEmpty()
        val loading = viewModel.loadingLive.value == true
        val keyword = (searchEdit.text?.toString() ?: "").trim()
        emptyView.visibility = if (glossaryEmpty && wordEmpty && !loading && keyword.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun showToast(message: String?) {
        // A null error message shows no toast.
        if (message != null) {
            ToastUtils.showShortToast(this, message)
        }
    }

    /**
     * The word actions come in pairs, one for the full-screen adapter and one for the preview
     * adapter; each pair leads to the same shared method below.
     */
    private fun showWordDetail(result: WordSearchResult) {
        openGlossaryDetail(result)
    }

    private fun promptDeleteWord(word: WordSearchResult) {
        confirmDeleteWord(word)
    }

    private fun openWordDetail(result: WordSearchResult) {
        openGlossaryDetail(result)
    }

    private fun editWord(word: WordSearchResult) {
        openEditWord(word)
    }

    private fun editWordFromSearch(word: WordSearchResult) {
        openEditWord(word)
    }

    private fun deleteWord(word: WordSearchResult) {
        confirmDeleteWord(word)
    }

    /** Opens GlossaryActivity for the glossary that contains the given word. */
    private fun openGlossaryDetail(result: WordSearchResult) {
        // The extras use the word's glossary name and id, not the word's own id; any exception
        // during the launch is caught with no action.
        try {
            val intent = Intent(this, GlossaryActivity::class.java)
            intent.putExtra("dict_name", result.dict_name)
            intent.putExtra("dict_id", result.dict_id)
            intent.putExtra("trans_type", result.trans_type)
            // Request code 100 makes a RESULT_OK from this launch go through onActivityResult to
            // this screen's caller.
            startActivityForResult(intent, 100)
        } catch (e: Exception) {
        }
    }

    /** Opens AddGlossaryEntryActivity filled with the given word's data. */
    private fun openEditWord(result: WordSearchResult) {
        try {
            val intent = Intent(this, AddGlossaryEntryActivity::class.java)
            intent.putExtra("dict_name", result.dict_name)
            intent.putExtra("trans_type", result.trans_type)
            intent.putExtra("word_id", result.id)
            intent.putExtra("tag", result.tag)
            intent.putExtra("target", result.target)
            intent.putExtra("source", result.source)
            intent.putExtra("case_sensitive", result.case_sensitive)
            // Request code 200 is not matched in onActivityResult, so nothing is forwarded from
            // the edit screen; updated results come from onResume searching again.
            startActivityForResult(intent, 200)
        } catch (e: Exception) {
        }
    }

    private fun confirmDeleteWord(word: WordSearchResult) {
        // The popup gets a listener bound to this specific word, so the position it reports back
        // is never used.
        val popup = DeleteEntryPopupWindow(this, WordDeleteListener(word, this))
        popup.showForIndex(0)
    }

    private fun applyViewState(mode: SearchScope) {
        when (mode) {
            // COMBINED shows the scroll view and hides the full-screen pane and the filter chip,
            // even when a filter is still set.
            SearchScope.COMBINED -> {
                contentScrollView.visibility = View.VISIBLE
                fullScreenLayout.visibility = View.GONE
                dictFilterLayout.visibility = View.GONE
            }
            // The plain full modes show the screen's own header with a title and turn off the
            // adapter's header or title.
            SearchScope.GLOSSARY_FULL -> {
                contentScrollView.visibility = View.GONE
                fullScreenLayout.visibility = View.VISIBLE
                fullScreenHeader.visibility = View.VISIBLE
                dictFilterLayout.visibility = View.GONE
                glossaryFullAdapter.setShowHeader(false)
                fullScreenRecycler.adapter = glossaryFullAdapter
                fullScreenTitle.text = getString(R.string.term_rights_tittle)
            }
            SearchScope.WORD_FULL -> {
                contentScrollView.visibility = View.GONE
                fullScreenLayout.visibility = View.VISIBLE
                fullScreenHeader.visibility = View.VISIBLE
                dictFilterLayout.visibility = View.GONE
                wordFullAdapter.setShowTitle(false)
                fullScreenTitle.text = getString(R.string.glossary_word)
                fullScreenRecycler.adapter = wordFullAdapter
            }
            // The ON_ full modes hide the screen header and turn on the adapter's own header or
            // title instead.
            SearchScope.ON_GLOSSARY_FULL -> {
                contentScrollView.visibility = View.GONE
                fullScreenLayout.visibility = View.VISIBLE
                fullScreenHeader.visibility = View.GONE
                dictFilterLayout.visibility = View.GONE
                fullScreenTitle.text = getString(R.string.term_rights_tittle)
                fullScreenRecycler.adapter = glossaryFullAdapter
                glossaryFullAdapter.setShowHeader(true)
            }
            SearchScope.ON_WORD_FULL -> {
                contentScrollView.visibility = View.GONE
                fullScreenLayout.visibility = View.VISIBLE
                fullScreenHeader.visibility = View.GONE
                dictFilterLayout.visibility = View.GONE
                fullScreenTitle.text = getString(R.string.glossary_word)
                fullScreenRecycler.adapter = wordFullAdapter
                wordFullAdapter.setShowTitle(true)
            }
            // Only this mode keeps the filter chip visible; it shows words with no adapter title
            // and leaves fullScreenTitle as it was.
            SearchScope.ON_SEARCH_GLOSSARY -> {
                contentScrollView.visibility = View.GONE
                fullScreenLayout.visibility = View.VISIBLE
                fullScreenHeader.visibility = View.GONE
                dictFilterLayout.visibility = View.VISIBLE
                fullScreenRecycler.adapter = wordFullAdapter
                wordFullAdapter.setShowTitle(false)
            }
        }
    }

    // --- delete word callback ---

    private class WordDeleteListener(
        private val word: WordSearchResult,
        private val activity: GlossarySearchActivity
    ) : DeleteEntryPopupWindow.OnEntryDeleteListener {
        /**
         * Sends the user id and a one-element "words" array with this word's id to the user
         * dictionary URL plus "delete_word"; any exception while building or sending the request
         * is caught with no action.
         */
        override fun onEntryDelete(position: Int) {
            try {
                val params = JSONObject().apply {
                    put("user_id", UserManager.instance.userId)
                    put("words", JSONArray().apply {
                        put(word.id)
                    })
                }
                val url = UrlManager.getInstance().ownUserDictUrl + "delete_word"
                ApiClient3.postDefault(url, params, object : ApiClient3.ResultCallback() {
                    override fun onSuccess(response: JSONObject) {
                        // On success, the stored search runs again so the deleted word drops out
                        // of the lists; with no stored search text, nothing is refreshed.
                        val query = activity.viewModel.searchText
                        if (query.isNotEmpty()) {
                            activity.setSearchKeyword(query)
                            KeyboardUtils2.hideKeyboard(activity.searchEdit)
                        }
                    }
                })
            } catch (e: Exception) {
            }
        }
    }
}
