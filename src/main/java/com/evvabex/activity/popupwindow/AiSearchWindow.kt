/*
 * Shows a bottom-sheet dialog for an AI-backed search with two modes, free text and structured
 * conditions (fandom, included and excluded tags, sort, language), posts the query as JSON and
 * hands the returned URL to a SearchCallback before closing. Typing in the condition fields looks
 * up tag suggestions for the separator-delimited term under the cursor and shows them in a
 * PopupWindow placed near the caret; tapping one rewrites just that term. Each search keeps one
 * pending query or condition, which is written to a 20-entry, most-recent-first history in
 * preferences once the request succeeds or fails, and is dropped when the server answers with the
 * sensitive-content code. A requesting flag and the identity of activeCall keep one request in
 * flight and discard late callbacks, and dismissing the dialog cancels the call and clears the
 * popups, overlay and queued main-thread tasks.
 */
package com.evvabex.activity.popupwindow

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.view.WebSettingTabButton

import app.api.AiSearchTagRepository
import app.network.ApiClient

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import java.io.IOException

/**
 * The whole view tree is built in the constructor, so one instance is a dialog that can be shown
 * repeatedly; domain and source may be null and are then sent or tracked as empty strings.
 */
class AiSearchWindow(
    private val context: Context,
    private val domain: String?,
    private val source: String?,
    private val callback: SearchCallback?
) {

    // ── View references ──
    private val contentView: View = LayoutInflater.from(context)
        .inflate(R.layout.popup_ai_search, null)

    companion object {
        // Term delimiters shared by currentSegment and splitTerms: ASCII comma and semicolon plus
        // the ideographic comma and the full-width comma, so input typed with Latin or CJK
        // punctuation splits the same way.
        private val SEPARATORS = charArrayOf(',', ';', '、', '，')
    }

    /**
     * Created eagerly because init calls setupDialog, and both popups later position themselves
     * against this dialog's window.
     */
    private val dialog = Dialog(context, R.style.AiSearchDialog)

    /**
     * Returns the x pixel of the text position at offset, measured from the EditText's left edge:
     * padding plus the layout's horizontal position minus the horizontal scroll. Before the first
     * layout pass layout is null and the result falls back to paddingLeft. The offset is clamped
     * to the text length, so a stale segment start past the end reads the end of the text instead
     * of throwing.
     */
    private fun computeCaretX(text: EditText, offset: Int): Int {
        val layout = text.layout ?: return text.paddingLeft
        val safeOffset = offset.coerceIn(0, text.text?.length ?: 0)
        val relativeX = layout.getPrimaryHorizontal(safeOffset)
        // e.g. paddingLeft 24, horizontal position 130.6 and scrollX 40 give 114.
        return (text.paddingLeft + relativeX - text.scrollX).toInt()
    }

    // 顶部区域
    private val closeButton: ImageView = contentView.findViewById(R.id.ai_search_close)
    /**
     * The two tab buttons switch each other off; see bindTabs.
     */
    private val naturalTab: WebSettingTabButton = contentView.findViewById(R.id.ai_search_tab_natural)
    private val conditionTab: WebSettingTabButton = contentView.findViewById(R.id.ai_search_tab_condition)

    /**
     * Its content alone decides whether confirm is enabled in natural mode.
     */
    private val queryInput: EditText = contentView.findViewById(R.id.ai_search_input)
    private val listTitle: TextView = contentView.findViewById(R.id.ai_search_list_title)
    /**
     * Lists either saved free-text history or tip strings, both backed by adapter; tapping a row
     * only fills queryInput.
     */
    private val historyList: ListView = contentView.findViewById(R.id.ai_search_list)

    /**
     * The visible sheet inside contentView; its click listener consumes taps, so only taps on the
     * surrounding backdrop reach contentView's dismiss listener.
     */
    private val panel: View = contentView.findViewById(R.id.ai_search_root)
    /**
     * naturalGroup and conditionScroll are switched in opposite directions by setConditionMode, so
     * one mode's views are visible at a time.
     */
    private val naturalGroup: Group = contentView.findViewById(R.id.ai_search_natural_group)
    private val conditionScroll: View = contentView.findViewById(R.id.ai_search_condition_scroll)
    private val conditionContainer: View = contentView.findViewById(R.id.ai_search_condition_container)

    // 条件检索
    private val fandomInput: EditText = contentView.findViewById(R.id.ai_search_cond_fandom)
    /**
     * include and exclude hold several terms joined by SEPARATORS; splitTerms turns them into JSON
     * arrays when searching.
     */
    private val includeInput: EditText = contentView.findViewById(R.id.ai_search_cond_include)
    private val excludeInput: EditText = contentView.findViewById(R.id.ai_search_cond_exclude)
    private val sortRow: View = contentView.findViewById(R.id.ai_search_cond_sort_row)
    private val sortValue: TextView = contentView.findViewById(R.id.ai_search_cond_sort_value)
    private val languageRow: View = contentView.findViewById(R.id.ai_search_cond_language_row)
    private val languageValue: TextView = contentView.findViewById(R.id.ai_search_cond_language_value)
    private val conditionHistoryTitle: TextView = contentView.findViewById(R.id.ai_search_cond_history_title)
    private val conditionHistoryList: LinearLayout = contentView.findViewById(R.id.ai_search_cond_history_list)
    /**
     * Enabled state follows updateConfirmButton; its click is the path into performSearch.
     */
    private val confirmButton: TextView = contentView.findViewById(R.id.ai_search_confirm)

    /**
     * Inline row used for the sensitive-content message; any edit to an input hides it again.
     */
    private val errorRow: View = contentView.findViewById(R.id.ai_search_error_row)
    private val errorText: TextView = contentView.findViewById(R.id.ai_search_error_text)
    private val errorClose: ImageView = contentView.findViewById(R.id.ai_search_error_close)

    /**
     * suggestionView is inflated once and reused across popups; suggestionContainer is its row
     * holder, refilled on each lookup.
     */
    private var suggestionView: View? = null
    /**
     * Tag-suggestion popup; dismissSuggestions nulls it whenever it is closed.
     */
    private var suggestionWindow: PopupWindow? = null
    private var suggestionContainer: LinearLayout? = null
    /**
     * Holds the sort/language option popup from showOptionPopup, kept so opening another one,
     * switching mode or closing the dialog can dismiss it.
     */
    private var suggestionPopup: WebSettingOptionPopupWindow? = null

    /**
     * Set while replaceSegment writes text, so the resulting afterTextChanged does not start a
     * fresh lookup and reopen the popup just closed.
     */
    private var isUpdatingText = false
    private var loadingOverlay: View? = null
    /**
     * Network callbacks arrive off the main thread and are posted through this handler; clearing
     * it on dismiss drops any result not yet delivered.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The call whose result is still wanted; callbacks compare their own call against it by
     * identity, so nulling it turns later deliveries into no-ops.
     */
    private var activeCall: Call? = null

    // ── State ──
    private var conditionMode = false
    /**
     * pendingQuery and pendingCondition hold the search being sent; each search sets one and nulls
     * the other, so recordPendingHistory saves to one history only.
     */
    private var pendingQuery: String? = null
    /**
     * True from sendRequest until success, failure or sensitive error, and reset on dismiss;
     * performSearch refuses to start another request while it is set.
     */
    private var requesting = false
    private var pendingCondition: ConditionQuery? = null

    private val adapter = SuggestionAdapter()
    /**
     * display is a localized label; value is the string sent as the sort option and stored in
     * condition history.
     */
    private val sortOptions = listOf(
        Option(context.getString(R.string.ai_search_sort_best), "Best Match descending"),
        Option(context.getString(R.string.ai_search_sort_date_posted), "Date Posted descending"),
        Option(context.getString(R.string.ai_search_sort_date_updated), "Date Updated descending"),
        Option(context.getString(R.string.ai_search_sort_word_count), "Word Count descending"),
        Option(context.getString(R.string.ai_search_sort_hits), "Hits descending"),
        Option(context.getString(R.string.ai_search_sort_kudos), "Kudos descending")
    )
    /**
     * The first entry is the default for selectedLanguage.
     */
    private val languageOptions = listOf(
        Option(context.getString(R.string.ai_search_lang_any), ""),
        Option(context.getString(R.string.ai_search_lang_en), "English"),
        Option(context.getString(R.string.ai_search_lang_zh), "Chinese"),
        Option(context.getString(R.string.ai_search_lang_ja), "Japanese")
    )

    /**
     * Both selections start at the first option and change only through the option popups or a
     * restored condition history entry.
     */
    private var selectedSort = sortOptions.first().value
    private var selectedLanguage = languageOptions.first().value

    /**
     * The adapter and dialog are wired before listeners, bindTabs ends by applying natural mode
     * (which also sets the confirm button), and both history views are filled last.
     */
    init {
        // Asks the shared tag repository to refresh; updateSuggestions later queries it for fandom
        // and freeform matches.
        AiSearchTagRepository.INSTANCE.refresh(context)
        historyList.adapter = adapter
        setupDialog()
        bindClickListeners()
        bindConditionListeners()
        bindTabs()
        refreshHistoryList()
        refreshConditionHistory()
    }

    // ── Dialog 生命周期 ──

    private fun setupDialog() {
        // contentView fills the window and serves as the backdrop around the panel.
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)

        // A tap on the backdrop outside the panel closes the dialog.
        contentView.setOnClickListener {
            Tracker.onClick(it)
            dismiss()
        }

        // Back-press or outside-touch cancellation only clears focus here; the teardown runs in
        // the dismiss listener that follows.
        dialog.setOnCancelListener {
            resetFocus()
        }

        // Runs on every dismissal path, including after a successful search: cancelling and
        // nulling activeCall makes a callback already in flight fail the identity check, and
        // removeCallbacksAndMessages drops results posted but not yet run, so nothing touches the
        // closed dialog.
        dialog.setOnDismissListener {
            hideKeyboard()
            removeLoadingOverlay()
            suggestionPopup?.dismiss()
            suggestionPopup = null
            dismissSuggestions()
            activeCall?.cancel()
            activeCall = null
            requesting = false
            mainHandler.removeCallbacksAndMessages(null)
        }

        // The panel is stretched to full height but pushed down by an 80dp top margin, leaving a
        // strip of backdrop above it that dismisses on tap.
        val params = panel.layoutParams as? FrameLayout.LayoutParams
        if (params != null) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.topMargin = dp(80)
            params.gravity = Gravity.BOTTOM
            panel.layoutParams = params
        }

        // Transparent window background so only the panel draws; full size with bottom gravity
        // lets the backdrop cover the screen.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the bottom-anchored
            // panel and the root size used to place popups follow the visible area.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * Does nothing if the host Activity is finishing or destroyed, or if already showing. Both
     * histories are rebuilt before each showing so entries saved elsewhere appear; a failure
     * inside Dialog.show is logged instead of thrown.
     */
    fun show(anchor: View) {
        val host = context as? Activity
        if (host != null && (host.isFinishing || host.isDestroyed)) {
            Logger.d("AISearchWindow", "show: activity finishing/destroyed, skip")
            return
        }
        if (isShowing()) return
        refreshHistoryList()
        refreshConditionHistory()
        try {
            dialog.show()
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "show error: ${e.message}")
        }
    }

    /**
     * Focus and keyboard are cleared first, while the window still exists; the dismiss listener
     * then does the rest of the cleanup.
     */
    fun dismiss() {
        try {
            resetFocus()
            dialog.dismiss()
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "dismiss error: ${e.message}")
        }
    }

    fun isShowing(): Boolean = dialog.isShowing

    /**
     * Receives the URL from a successful response, on the main thread, just before the dialog
     * closes.
     */
    interface SearchCallback {
        fun onResult(tagUrl: String)
    }

    // ── 点击事件 ──

    private fun bindClickListeners() {
        closeButton.setOnClickListener {
            Tracker.onClick(it)
            dismiss()
        }
        // Only hides the error row; inputs and pending state are left as they are.
        errorClose.setOnClickListener {
            Tracker.onClick(it)
            hideErrorRow()
        }

        // Taps on empty panel space close the keyboard and suggestions without closing the dialog.
        panel.setOnClickListener {
            Tracker.onClick(it)
            resetFocus()
        }

        conditionContainer.setOnClickListener {
            Tracker.onClick(it)
            resetFocus()
        }

        // Rows may be history or tips; either fills the input with the cursor at the end but does
        // not search, and an out-of-range position yields "" and is ignored.
        historyList.setOnItemClickListener { parent, view, position, id ->
            Tracker.onItemClick(parent, view, position, id)
            val text = adapter.getItemText(position)
            if (text.isNotEmpty()) {
                queryInput.setText(text)
                queryInput.setSelection(text.length)
            }
        }

        // Any edit re-evaluates the confirm button and hides a shown error, so the
        // sensitive-content message disappears as soon as the user types.
        queryInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButton()
                hideErrorRow()
            }
        })

        // Keyboard and suggestions are closed first; performSearch then picks the request for the
        // current mode.
        confirmButton.setOnClickListener {
            Tracker.onClick(it)
            hideKeyboard()
            dismissSuggestions()
            performSearch()
        }
    }

    /**
     * Wires the condition form: row labels start from the default selections, option rows open a
     * popup whose choice updates both the stored value and the label, the three text fields share
     * one watcher and each gets suggestion handling.
     */
    private fun bindConditionListeners() {
        sortValue.text = labelFor(sortOptions, selectedSort)
        languageValue.text = labelFor(languageOptions, selectedLanguage)

        sortRow.setOnClickListener {
            Tracker.onClick(it)
            hideKeyboard()
            dismissSuggestions()
            // Only the chosen Option's value is kept for the request; its display goes to the row
            // label.
            showOptionPopup(sortRow, sortOptions, selectedSort) { option ->
                selectedSort = option.value
                sortValue.text = option.display
            }
        }
        languageRow.setOnClickListener {
            Tracker.onClick(it)
            hideKeyboard()
            dismissSuggestions()
            showOptionPopup(languageRow, languageOptions, selectedLanguage) { option ->
                selectedLanguage = option.value
                languageValue.text = option.display
            }
        }

        // One watcher instance shared by all three fields, since they affect the confirm button
        // and error row the same way.
        val conditionWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButton()
                hideErrorRow()
            }
        }
        fandomInput.addTextChangedListener(conditionWatcher)
        includeInput.addTextChangedListener(conditionWatcher)
        excludeInput.addTextChangedListener(conditionWatcher)

        // fandomInput looks up fandom tags and replaces without a separator; include and exclude
        // look up freeform tags and append one after a pick.
        bindSuggestionInput(fandomInput, isFandom = true)
        bindSuggestionInput(includeInput, isFandom = false)
        bindSuggestionInput(excludeInput, isFandom = false)

        // The suggestion popup is placed in window coordinates, so scrolling the form would leave
        // it detached from its field; it is closed instead.
        conditionScroll.setOnScrollChangeListener { _, _, _, _, _ ->
            dismissSuggestions()
        }
    }

    /**
     * Each tab clears the other's selection before switching mode, keeping the pair exclusive; the
     * final call applies natural mode at start-up so visibility and the confirm button are set
     * before the first show.
     */
    private fun bindTabs() {
        naturalTab.bindListener(true, object : WebSettingTabButton.OnEventListener {
            override fun onEvent() {
                conditionTab.setIsSelected(false)
                setConditionMode(false)
            }
        })
        conditionTab.bindListener(false, object : WebSettingTabButton.OnEventListener {
            override fun onEvent() {
                naturalTab.setIsSelected(false)
                setConditionMode(true)
            }
        })
        setConditionMode(false)
    }

    /**
     * Suggestions follow both edits and focus: gaining focus shows matches for the term under the
     * cursor, losing it closes the popup.
     */
    private fun bindSuggestionInput(target: EditText, isFandom: Boolean) {
        target.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateSuggestions(target, isFandom)
            }
        })
        target.setOnFocusChangeListener { view, hasFocus ->
            Tracker.onFocusChange(view, hasFocus)
            if (hasFocus) {
                updateSuggestions(target, isFandom)
            } else {
                dismissSuggestions()
            }
        }
    }

    /**
     * Bails out while replaceSegment is writing, when the field has lost focus, when the term
     * under the cursor is blank, or when the repository returns nothing; every early exit but the
     * first closes the popup. Otherwise the display texts of the matches are rendered next to the
     * caret.
     */
    private fun updateSuggestions(target: EditText, isFandom: Boolean) {
        if (isUpdatingText) return
        if (!target.hasFocus()) {
            dismissSuggestions()
            return
        }
        // Only the term around the cursor is matched, e.g. in "a, bc" with the cursor at the end
        // the prefix is "bc".
        val segment = currentSegment(target)
        val prefix = segment.text.trim()
        if (prefix.isEmpty()) {
            dismissSuggestions()
            return
        }
        val suggestions = if (isFandom) {
            AiSearchTagRepository.INSTANCE.searchFandoms(context, prefix) as List<AiSearchTagRepository.SearchTag>
        } else {
            AiSearchTagRepository.INSTANCE.searchFreeforms(context, prefix) as List<AiSearchTagRepository.SearchTag>
        }
        if (suggestions.isEmpty()) {
            dismissSuggestions()
            return
        }
        renderSuggestion(target, segment, suggestions.map { it.display }, addSeparator = !isFandom)
    }

    /**
     * Finds the term holding the cursor: scans left for the nearest separator and right for the
     * next one, excluding both. For "a,bc;d" with the cursor at 3, the left scan hits ',' at 1 so
     * start is 2, the right scan hits ';' at 4 so end is 4, giving "bc". With no separators the
     * whole text is the segment.
     */
    private fun currentSegment(target: EditText): Segment {
        val full = target.text?.toString().orEmpty()
        // selectionStart is -1 when there is no cursor; the clamp turns that into 0.
        val cursor = target.selectionStart.coerceIn(0, full.length)
        var start = 0
        for (i in cursor - 1 downTo 0) {
            val ch = full[i]
            if (ch in SEPARATORS) {
                start = i + 1
                break
            }
        }
        var end = full.length
        for (i in cursor until full.length) {
            val ch = full[i]
            if (ch in SEPARATORS) {
                end = i
                break
            }
        }
        // start and end index the text as it was at lookup time; replaceSegment clamps them again
        // because the text may have changed.
        return Segment(start, end, full.substring(start, end))
    }

    /**
     * Does nothing while an overlay exists or if contentView is not a ViewGroup; the overlay is
     * added last at full size so it draws above the sheet.
     */
    private fun showLoadingOverlay() {
        if (loadingOverlay == null) {
            val root = contentView as? ViewGroup ?: return
            val loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading_overlay, root, false)
            root.addView(loadingView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            loadingOverlay = loadingView
        }
    }

    /**
     * Rebuilds the text with the segment swapped for the picked tag and an optional "、" after it,
     * then places the cursor right after the insertion. E.g. "a,bc;d" with segment 2..4,
     * replacement "Tag" and a separator gives "a,Tag、;d" with the cursor at 2+3+1 = 6.
     */
    private fun replaceSegment(target: EditText, segment: Segment, replacement: String, addSeparator: Boolean) {
        val full = target.text?.toString().orEmpty()
        val separator = if (addSeparator) "、" else ""
        // end is clamped to the current length and start to end, so substring cannot go out of
        // range if the text shrank since the lookup.
        val end = segment.end.coerceIn(0, full.length)
        val start = segment.start.coerceIn(0, end)
        val updated = buildString {
            append(full.substring(0, start))
            append(replacement)
            append(separator)
            append(full.substring(end))
        }
        // The flag is cleared in finally so a throwing setText or setSelection cannot leave
        // suggestions switched off.
        isUpdatingText = true
        try {
            target.setText(updated)
            val newCursor = (start + replacement.length + separator.length).coerceIn(0, updated.length)
            target.setSelection(newCursor)
        } finally {
            isUpdatingText = false
        }
        // Closed explicitly because the guarded watcher skipped updateSuggestions for this edit.
        dismissSuggestions()
        updateConfirmButton()
    }

    /**
     * Replaces any open option popup with a new one right-aligned in the dialog's decor view just
     * below the anchor. With root width 1080, popup width 400 and dp(16)=44 the x offset is 636,
     * and it never drops below 16dp. The chosen item's key is mapped back to the Option with the
     * same value; an unmatched key is ignored.
     */
    private fun showOptionPopup(anchor: View, options: List<Option>, selectedValue: String, onSelected: (Option) -> Unit) {
        val window = dialog.window ?: return
        val root = window.decorView ?: return
        val items = options.map { WebSettingOptionPopupWindow.OptionItem(it.value, it.display) }
        suggestionPopup?.dismiss()
        val popup = WebSettingOptionPopupWindow(context, items, selectedValue) { selected ->
            val opt = options.find { it.value == selected?.key }
            if (opt != null) onSelected(opt)
        }
        suggestionPopup = popup
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        popup.contentView.measure(
            View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val popupW = popup.contentView.measuredWidth
        val xOff = (root.width - popupW - dp(16)).coerceAtLeast(dp(16))
        // getLocationInWindow gives coordinates in the dialog window, matching showAtLocation on
        // its decor view; the popup sits 4dp below the anchor.
        val yOff = location[1] + anchor.height + dp(4)
        popup.showAtLocation(root, Gravity.NO_GRAVITY, xOff, yOff)
    }

    /**
     * Natural mode needs non-blank query text; condition mode needs at least one of the three text
     * fields non-blank, since sort and language always hold a value.
     */
    private fun updateConfirmButton() {
        val enabled = if (conditionMode) {
            !fandomInput.text.isNullOrBlank() ||
                !includeInput.text.isNullOrBlank() ||
                !excludeInput.text.isNullOrBlank()
        } else {
            !queryInput.text.isNullOrBlank()
        }
        confirmButton.isEnabled = enabled
    }

    /**
     * Snapshot of one condition search; data-class equality over all five fields is what
     * deduplicates condition history.
     */
    private data class ConditionQuery(
        val fandom: String,
        val include: String,
        val exclude: String,
        val sort: String,
        val language: String
    )

    /**
     * Backs historyList with plain strings; row views are recycled through convertView.
     */
    private inner class SuggestionAdapter : BaseAdapter() {
        private val items: MutableList<String> = mutableListOf()

        /**
         * Copies the given elements into its own list, so later changes to the caller's list do
         * not reach the adapter until the next setItems.
         */
        fun setItems(data: List<String>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        /**
         * Returns "" for an out-of-range position instead of throwing.
         */
        fun getItemText(position: Int): String = items.getOrNull(position).orEmpty()

        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any? = items.getOrNull(position)
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.item_ai_search_tip, parent, false)
            val textView = view.findViewById<TextView>(R.id.ai_search_tip_text)
            val text = items.getOrNull(position).orEmpty()
            textView.text = text
            return view
        }
    }

    private data class Option(val display: String, val value: String)

    /**
     * Switching mode closes the keyboard, both popups and the error row, and re-evaluates confirm
     * for the new mode; the hidden mode's field contents are kept.
     */
    private fun setConditionMode(enabled: Boolean) {
        conditionMode = enabled
        naturalGroup.visibility = if (enabled) View.GONE else View.VISIBLE
        conditionScroll.visibility = if (enabled) View.VISIBLE else View.GONE
        hideKeyboard()
        suggestionPopup?.dismiss()
        dismissSuggestions()
        hideErrorRow()
        updateConfirmButton()
        Logger.d("AISearchWindow", "switchMode: condition=$enabled")
    }

    /**
     * Falls back to the first option's label when value matches none, e.g. an unrecognised sort
     * string read from stored history shows as the first sort label.
     */
    private fun labelFor(options: List<Option>, value: String): String {
        return options.find { it.value == value }?.display ?: options.first().display
    }

    /**
     * Splits on any separator and drops blank pieces: "a、 b,,c" yields [a, b, c]; an empty string
     * yields an empty list.
     */
    private fun splitTerms(value: String): List<String> {
        return value.split(*SEPARATORS)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Ignores taps while a request runs; the mode at tap time decides which body is built.
     */
    private fun performSearch() {
        if (requesting) {
            Logger.d("AISearchWindow", "performSearch: requesting, skip")
            return
        }
        if (conditionMode) {
            performConditionSearch()
        } else {
            performNaturalSearch()
        }
    }

    private fun performNaturalSearch() {
        val query = queryInput.text?.toString()?.trim().orEmpty()
        if (TextUtils.isEmpty(query)) {
            Logger.d("AISearchWindow", "performNaturalSearch: empty query, skip")
            return
        }
        // Saved to history only after the request finishes, and not if it ends with the
        // sensitive-content code.
        pendingQuery = query
        pendingCondition = null
        // Tracked before the request is sent, so it is counted whether or not the search succeeds.
        DataTrackingUtil.trackAiSearchByLanguage(query, source ?: "")
        // Body is {domain, serch_type: "text", text}; a null domain is sent as "".
        val body = JSONObject()
        try {
            body.put("domain", domain ?: "")
            body.put("serch_type", "text")
            body.put("text", query)
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "performNaturalSearch build body error: ${e.message}")
            return
        }
        sendRequest(body)
    }

    /**
     * Trims the three fields and sends nothing if all are empty. The trimmed strings go into
     * history unchanged, while the request carries include and exclude split into arrays under
     * options_search, with empty text and serch_type "options".
     */
    private fun performConditionSearch() {
        val fandom = fandomInput.text?.toString()?.trim().orEmpty()
        val include = includeInput.text?.toString()?.trim().orEmpty()
        val exclude = excludeInput.text?.toString()?.trim().orEmpty()
        if (fandom.isEmpty() && include.isEmpty() && exclude.isEmpty()) {
            Logger.d("AISearchWindow", "performConditionSearch: empty conditions, skip")
            return
        }
        // The snapshot is taken before sending, so edits made while the request runs do not change
        // what is saved to history.
        pendingCondition = ConditionQuery(fandom, include, exclude, selectedSort, selectedLanguage)
        pendingQuery = null
        val includeList = JSONArray(splitTerms(include))
        val excludeList = JSONArray(splitTerms(exclude))
        DataTrackingUtil.trackAiSearchByCondition(fandom, include, exclude, selectedSort, selectedLanguage, source ?: "")
        val body = JSONObject()
        try {
            body.put("domain", domain ?: "")
            body.put("serch_type", "options")
            body.put("text", "")
            val opts = JSONObject()
            opts.put("fandom", fandom)
            opts.put("include_freeforms", includeList)
            opts.put("exclude_freeforms", excludeList)
            opts.put("sort", selectedSort)
            opts.put("language", selectedLanguage)
            body.put("options_search", opts)
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "performConditionSearch build body error: ${e.message}")
            return
        }
        sendRequest(body)
    }

    /**
     * Marks the window busy, shows the overlay and enqueues a POST with a 30-second timeout. Both
     * callbacks run off the main thread and post their outcome to mainHandler, where it is applied
     * only if this call is still activeCall. An exception while creating or enqueueing the call is
     * handled at once through onSearchFailure.
     */
    private fun sendRequest(body: JSONObject) {
        requesting = true
        showLoadingOverlay()
        val url = UrlManager.Companion.getInstance().getAiSearchUrl()
        Logger.d("AISearchWindow", "sendRequest: $url, body=$body")
        try {
            // activeCall is set before enqueue so a quick callback already sees this call there.
            val newCall = ApiClient.getInstance().postJsonWithTimeout(url, body, 30_000L)
            activeCall = newCall
            newCall.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Logger.e("AISearchWindow", "sendRequest onFailure: ${e.message}")
                        // Network errors, timeouts and cancellations from dismiss arrive here;
                        // after a dismiss activeCall is null and the posted block does nothing.
                        mainHandler.post { if (activeCall === call) onSearchFailure() }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // errorCode stays -1 when the body is empty, not JSON, or lacks
                        // error_code.
                        var tagUrl: String? = null
                        var errorCode = -1
                        try {
                            val respBody = response.body?.string()
                            if (!respBody.isNullOrEmpty()) {
                                val json = JSONObject(respBody)
                                // Only error_code 0 with a non-empty data.url counts as success;
                                // any other code except 425002 ends as a generic failure.
                                errorCode = json.optInt("error_code", -1)
                                if (errorCode == 0) {
                                    val data = json.optJSONObject("data")
                                    tagUrl = data?.optString("url")
                                } else {
                                    Logger.e("AISearchWindow", "sendRequest error: ${json.optString("message")}")
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e("AISearchWindow", "sendRequest parse error: ${e.message}")
                        }
                        // Copied into vals so the posted lambda captures fixed values.
                        val resultUrl = tagUrl
                        val code = errorCode
                        mainHandler.post {
                            // Stale result: the dialog was dismissed, which nulls activeCall, or
                            // another request has since taken its place.
                            if (activeCall !== call) return@post
                            if (!resultUrl.isNullOrEmpty()) {
                                onSearchSuccess(resultUrl)
                            } else if (code == 425002) {
                                // 425002：内容被判定为敏感
                                showSensitiveError()
                            } else {
                                onSearchFailure()
                            }
                        }
                    }
                })
        } catch (e: Exception) {
            // Runs on the calling thread, which is the main thread when reached from the confirm
            // button.
            Logger.e("AISearchWindow", "sendRequest exception: ${e.message}")
            onSearchFailure()
        }
    }

    /**
     * History is saved before the callback and dismiss, so the search is listed on the next show;
     * dismiss then runs the teardown in the dismiss listener.
     */
    private fun onSearchSuccess(tagUrl: String) {
        requesting = false
        removeLoadingOverlay()
        recordPendingHistory()
        Logger.d("AISearchWindow", "onSearchSuccess: $tagUrl")
        callback?.onResult(tagUrl)
        dismiss()
    }

    /**
     * A failure still saves the pending search to history and leaves the dialog open with its
     * inputs intact for a retry.
     */
    private fun onSearchFailure() {
        requesting = false
        removeLoadingOverlay()
        recordPendingHistory()
        ToastUtils.showLongToastRes(context, R.string.ai_search_fail)
    }

    /**
     * Unlike success or failure, the pending search is discarded rather than saved, and the inputs
     * of the current mode are emptied.
     */
    private fun showSensitiveError() {
        requesting = false
        removeLoadingOverlay()
        clearPending()
        if (conditionMode) {
            fandomInput.setText("")
            includeInput.setText("")
            excludeInput.setText("")
        } else {
            queryInput.setText("")
        }
        // Must follow the setText calls: each clear fires the text watchers, which hide the error
        // row, so showing it earlier would be undone at once.
        showError(context.getString(R.string.ai_search_sensitive))
    }

    /**
     * Works whether or not an overlay exists; nulling it lets the next showLoadingOverlay inflate
     * a fresh one.
     */
    private fun removeLoadingOverlay() {
        loadingOverlay?.let { loading ->
            (loading.parent as? ViewGroup)?.removeView(loading)
        }
        loadingOverlay = null
    }

    /**
     * Passes the focused view, or queryInput when nothing has focus, to the keyboard helper;
     * errors are logged.
     */
    private fun hideKeyboard() {
        try {
            val focused = dialog.currentFocus
            KeyboardUtils2.hide(focused ?: queryInput)
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "hideKeyboard error: ${e.message}")
        }
    }

    /**
     * Clearing focus on a condition field also fires its focus listener, which closes suggestions
     * again.
     */
    private fun resetFocus() {
        hideKeyboard()
        dismissSuggestions()
        (dialog.currentFocus as? EditText)?.clearFocus()
    }

    private fun clearPending() {
        pendingQuery = null
        pendingCondition = null
    }

    /**
     * Nulling the field after dismiss makes the next renderSuggestion build a new PopupWindow
     * around the reused suggestionView.
     */
    private fun dismissSuggestions() {
        try {
            suggestionWindow?.dismiss()
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "dismissSuggestion error: ${e.message}")
        }
        suggestionWindow = null
    }

    /**
     * Fills the reused suggestion view with one clickable row per match, measures it within the
     * root width minus 32dp (at least 120dp), and places it below the field, or above it when it
     * would overflow the bottom. Horizontally it starts at the segment's x, clamped to keep 16dp
     * margins. An open popup is moved and resized in place; otherwise a non-focusable popup is
     * created so the EditText keeps focus and the keyboard.
     */
    private fun renderSuggestion(
        target: EditText,
        segment: Segment,
        suggestions: List<String>,
        addSeparator: Boolean
    ) {
        val window = dialog.window ?: return
        val root = window.decorView ?: return
        if (suggestionView == null) {
            suggestionView = LayoutInflater.from(context).inflate(R.layout.popup_ai_search_suggestion, null)
            suggestionContainer = suggestionView?.findViewById(R.id.ai_search_suggestion_container)
        }
        val container = suggestionContainer ?: return
        container.removeAllViews()
        suggestions.forEach { text ->
            val item = LayoutInflater.from(context).inflate(R.layout.item_ai_search_suggestion, container, false) as TextView
            item.text = text
            item.setOnClickListener {
                Tracker.onClick(it)
                // Each row captures the segment computed for this lookup; picking it replaces that
                // range.
                replaceSegment(target, segment, text, addSeparator)
            }
            container.addView(item)
        }
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            (root.width - dp(32)).coerceAtLeast(dp(120)), View.MeasureSpec.AT_MOST
        )
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        suggestionView?.measure(widthSpec, heightSpec)
        val popupW = suggestionView?.measuredWidth ?: 0
        val popupH = suggestionView?.measuredHeight ?: 0
        // The inner size leaves out the view's padding; placement targets the content area, and
        // the padding is subtracted again from the final x and y.
        val padH = (suggestionView?.paddingLeft ?: 0) + (suggestionView?.paddingRight ?: 0)
        val padV = (suggestionView?.paddingTop ?: 0) + (suggestionView?.paddingBottom ?: 0)
        val innerW = popupW - padH
        val innerH = popupH - padV
        val location = IntArray(2)
        target.getLocationInWindow(location)
        val margin = dp(10)
        // e.g. field at y 1700, height 100, margin 28 and content height 300 in a 2000-high root
        // give 1828 + 300 > 2000, so the popup goes above at 1700 - 28 - 300 = 1372, and never
        // above 0.
        val desiredClientY = location[1] + target.height + margin
        // 下方空间不足时显示在输入框上方
        val clientY = if (desiredClientY + innerH > root.height) {
            (location[1] - margin - innerH).coerceAtLeast(0)
        } else {
            desiredClientY
        }
        val padding = dp(16)
        // Anchored at the segment start rather than the cursor, so the list lines up with the term
        // being replaced.
        val caretX = location[0] + computeCaretX(target, segment.start)
        val minClientX = padding
        // When the content is wider than the space between margins, max is raised to min so
        // coerceIn does not throw and the popup sits at the left margin.
        val maxClientX = (root.width - innerW - padding).coerceAtLeast(minClientX)
        val clientX = caretX.coerceIn(minClientX, maxClientX)
        val popupX = clientX - (suggestionView?.paddingLeft ?: 0)
        val popupY = clientY - (suggestionView?.paddingTop ?: 0)
        val existing = suggestionWindow
        if (existing != null && existing.isShowing) {
            existing.update(popupX, popupY, popupW, popupH)
            return
        }
        val popup = PopupWindow(
            suggestionView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        )
        popup.isOutsideTouchable = false
        // Clipping is off so the computed coordinates are used as given even near the screen
        // edges.
        popup.isClippingEnabled = false
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        suggestionWindow = popup
        try {
            // If showing fails the field is reset so the next lookup tries to create a new popup.
            popup.showAtLocation(root, Gravity.NO_GRAVITY, popupX, popupY)
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "renderSuggestion show error: ${e.message}")
            suggestionWindow = null
        }
    }

    /**
     * Restores a saved condition into the form without searching; setText fires the field
     * watchers, which also hide the error row.
     */
    private fun applyConditionQuery(condition: ConditionQuery) {
        fandomInput.setText(condition.fandom)
        includeInput.setText(condition.include)
        excludeInput.setText(condition.exclude)
        selectedSort = condition.sort
        sortValue.text = labelFor(sortOptions, condition.sort)
        selectedLanguage = condition.language
        languageValue.text = labelFor(languageOptions, condition.language)
        updateConfirmButton()
    }

    /**
     * Joins the non-empty parts with " / ", e.g. fandom "X", empty include and exclude "y" give "X
     * / y / " followed by the sort and language labels; an empty field leaves no gap.
     */
    private fun formatConditionSummary(condition: ConditionQuery): String {
        val parts = listOf(
            condition.fandom,
            condition.include,
            condition.exclude,
            labelFor(sortOptions, condition.sort),
            labelFor(languageOptions, condition.language)
        )
        return parts.filter { it.isNotEmpty() }.joinToString(" / ")
    }

    /**
     * Shows saved free-text queries under the history title, or the built-in tip strings under the
     * tips title when there are none.
     */
    private fun refreshHistoryList() {
        val history = loadHistory()
        val list = mutableListOf<String>()
        if (history.isNotEmpty()) {
            listTitle.setText(R.string.ai_search_history_title)
            list.addAll(history)
        } else {
            listTitle.setText(R.string.ai_search_tips_title)
            list.addAll(context.resources.getStringArray(R.array.ai_search_tips))
        }
        adapter.setItems(list)
    }

    /**
     * Rebuilds the condition history rows from preferences each time and hides the section when it
     * is empty. Every row except the last gets a 16dp bottom margin, and tapping one restores that
     * condition into the form.
     */
    private fun refreshConditionHistory() {
        val history = loadConditionHistory()
        conditionHistoryList.removeAllViews()
        if (history.isEmpty()) {
            conditionHistoryTitle.visibility = View.GONE
            conditionHistoryList.visibility = View.GONE
            return
        }
        conditionHistoryTitle.visibility = View.VISIBLE
        conditionHistoryList.visibility = View.VISIBLE
        history.forEachIndexed { index, item ->
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_ai_search_tip, conditionHistoryList, false)
            val textView = view.findViewById<TextView>(R.id.ai_search_tip_text)
            textView.text = formatConditionSummary(item)
            if (index != history.lastIndex) {
                val params = view.layoutParams as? ViewGroup.MarginLayoutParams
                params?.bottomMargin = dp(16)
            }
            view.setOnClickListener {
                Tracker.onClick(it)
                applyConditionQuery(item)
            }
            conditionHistoryList.addView(view)
        }
    }

    /**
     * Reads the JSON array string stored under "ai_search_history"; empty entries are skipped, and
     * on a parse error the entries read before it are returned, possibly none.
     */
    private fun loadHistory(): List<String> {
        val result = mutableListOf<String>()
        try {
            val raw = PreferenceHelper.get(context, "ai_search_history", "") as? String
            if (!raw.isNullOrEmpty()) {
                val json = JSONArray(raw)
                for (i in 0 until json.length()) {
                    val item = json.optString(i)
                    if (!TextUtils.isEmpty(item)) {
                        result.add(item)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "loadHistory error: ${e.message}")
        }
        return result
    }

    /**
     * Moves query to the front, removing an earlier identical entry first, and keeps at most 20:
     * with 20 stored and the query at index 5 it moves to index 0 and the size stays 20, while a
     * new query pushes the oldest out.
     */
    private fun saveHistory(query: String) {
        try {
            val items = loadHistory().toMutableList()
            items.remove(query)
            items.add(0, query)
            while (items.size > 20) {
                items.removeAt(items.size - 1)
            }
            val array = JSONArray()
            items.forEach { array.put(it) }
            PreferenceHelper.put(context, "ai_search_history", array.toString())
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "saveHistory error: ${e.message}")
        }
    }

    /**
     * Entries that are not JSON objects are skipped; a missing sort defaults to the Best Match
     * value and missing text fields read as empty strings.
     */
    private fun loadConditionHistory(): List<ConditionQuery> {
        val result = mutableListOf<ConditionQuery>()
        try {
            val raw = PreferenceHelper.get(context, "ai_search_condition_history", "") as? String
            if (!raw.isNullOrEmpty()) {
                val json = JSONArray(raw)
                for (i in 0 until json.length()) {
                    val itemJson = json.optJSONObject(i) ?: continue
                    result.add(
                        ConditionQuery(
                            fandom = itemJson.optString("fandom"),
                            include = itemJson.optString("include"),
                            exclude = itemJson.optString("exclude"),
                            sort = itemJson.optString("sort", "Best Match descending"),
                            language = itemJson.optString("language")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "loadConditionHistory error: ${e.message}")
        }
        return result
    }

    /**
     * Same most-recent-first, 20-entry rule as saveHistory; an older entry is replaced only when
     * all five fields match.
     */
    private fun saveConditionHistory(condition: ConditionQuery) {
        try {
            val items = loadConditionHistory().toMutableList()
            items.remove(condition)
            items.add(0, condition)
            while (items.size > 20) {
                items.removeAt(items.size - 1)
            }
            val array = JSONArray()
            items.forEach { item ->
                val itemJson = JSONObject()
                itemJson.put("fandom", item.fandom)
                itemJson.put("include", item.include)
                itemJson.put("exclude", item.exclude)
                itemJson.put("sort", item.sort)
                itemJson.put("language", item.language)
                array.put(itemJson)
            }
            PreferenceHelper.put(context, "ai_search_condition_history", array.toString())
        } catch (e: Exception) {
            Logger.e("AISearchWindow", "saveConditionHistory error: ${e.message}")
        }
    }

    /**
     * Called on success and on failure; writes whichever pending search exists, refreshes its
     * view, then clears both so a later outcome cannot save it twice.
     */
    private fun recordPendingHistory() {
        pendingQuery?.let {
            saveHistory(it)
            refreshHistoryList()
        }
        pendingCondition?.let {
            saveConditionHistory(it)
            refreshConditionHistory()
        }
        clearPending()
    }

    /**
     * Stays visible until the user closes it or any input is edited.
     */
    private fun showError(message: String) {
        errorText.text = message
        errorRow.visibility = View.VISIBLE
    }

    private fun hideErrorRow() {
        if (errorRow.visibility != View.GONE) {
            errorRow.visibility = View.GONE
        }
    }

    /**
     * Half-open range [start, end) in the field's text plus the substring it covered at lookup
     * time.
     */
    private data class Segment(val start: Int, val end: Int, val text: String)

    /**
     * Converts dp to pixels rounded to nearest: at density 2.75, dp(16) = 16 × 2.75 + 0.5 = 44.5,
     * truncated to 44.
     */
    private fun dp(value: Int): Int {
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
