/*
 * Shows a bottom-anchored, full-screen sheet where the user rates a translation with five option
 * rows, may add text, and submits it to a feedback API. The init block fills the quoted
 * selections, binds each row into the optionRows and optionIcons maps, then syncs the extra-text
 * box and the submit button; the view fields it reads must already have been assigned by initView.
 * Row taps flow through applySelection into the shared SelectionState, which the visibility,
 * button and submit logic all read. submitFeedback sends a tracking event, locks the state and
 * posts the request on the IO dispatcher. It then unlocks, dismisses on error_code 0 and otherwise
 * shows a failure toast.
 */
package com.evvabex.activity.popupwindow

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import app.api.TranslationFeedbackApi
import app.network.Result
import app.translate.SelectionState
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.model.TranslationFeedbackPayload
import com.evvabex.activity.model.TranslationFeedbackRequest
import com.evvabex.activity.model.TranslationFeedbackResponse
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TranslationFeedbackPopup(
    context: Context,
    private val payload: TranslationFeedbackPayload,
    private val sourceText: String?,
    private val requestId: String?,
) : BasePopupWindow(context, R.layout.popup_translation_feedback) {

    /**
     * Holds the chosen option ids, the lock flag and the trimmed extra text; every update method
     * reads it.
     */
    private val feedbackState = SelectionState()
    private val feedbackRepository = TranslationFeedbackApi()

    private lateinit var tvSelectedContent: TextView
    private lateinit var layoutAdditionalContainer: View
    private lateinit var etAdditional: EditText
    private lateinit var btnSubmit: TextView
    /**
     * Keyed by the option number 1..5 passed to bindOptionRow.
     */
    private val optionRows: MutableMap<Int, View> = mutableMapOf()
    private val optionIcons: MutableMap<Int, ImageView> = mutableMapOf()
    private var hasSubmitted = false

    init {
        renderSelections()

        // 选项编号：1 为完全正确，2~5 依次为语义错误、漏译或幻觉、生硬或角色错误、标点错误
        bindOptionRow(contentView, 1, R.id.option_1_row, R.id.option_1_icon)
        bindOptionRow(contentView, 2, R.id.option_2_row, R.id.option_2_icon)
        bindOptionRow(contentView, 3, R.id.option_3_row, R.id.option_3_icon)
        bindOptionRow(contentView, 4, R.id.option_4_row, R.id.option_4_icon)
        bindOptionRow(contentView, 5, R.id.option_5_row, R.id.option_5_icon)

        // The keyboard's action path also reaches submitFeedback, and the lock check inside it
        // guards both routes.
        btnSubmit.setOnClickListener {
            Tracker.onClick(it)
            submitFeedback()
        }

        // Runs after all rows are bound, so the box and the button reflect the initial empty
        // selection.
        updateAdditionalVisibility()
        updateSubmitButton()
    }

    override fun getGravity(): Int = Gravity.BOTTOM

    override fun getWidth(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    override fun getHeight(): Int = ViewGroup.LayoutParams.MATCH_PARENT
    override fun isOutsideTouchable(): Boolean = hasSubmitted

    override fun initView(contentView: View) {
        contentView.findViewById<ImageView>(R.id.iv_feedback_close).setOnClickListener { onCloseClick(it) }
        tvSelectedContent = contentView.findViewById(R.id.tv_feedback_selected_content)
        layoutAdditionalContainer = contentView.findViewById(R.id.layout_feedback_additional_container)
        etAdditional = contentView.findViewById(R.id.et_feedback_additional)
        btnSubmit = contentView.findViewById(R.id.btn_feedback_submit)

        etAdditional.setOnTouchListener { v, event -> onAdditionalTouch(v, event) }
        // The Done action makes the keyboard's action key go through onEditorAction.
        etAdditional.imeOptions = EditorInfo.IME_ACTION_DONE
        etAdditional.setOnEditorActionListener { v, actionId, event -> onEditorAction(v, actionId, event) }
    }

    /**
     * Each selection becomes its source, then its target on the next line when that is non-empty,
     * with a blank line between selections. For example, (A, B) and (C, null) render as
     * "A\nB\n\nC". A null or empty list shows the no-selection string instead.
     */
    private fun renderSelections() {
        val selections = payload.selections
        if (selections.isNullOrEmpty()) {
            tvSelectedContent.text = context.getString(R.string.translation_feedback_no_selection)
            return
        }
        val builder = StringBuilder()
        selections.forEachIndexed { index, item ->
            if (index > 0) {
                builder.append("\n\n")
            }
            builder.append(item.source.orEmpty())
            if (!item.target.isNullOrEmpty()) {
                builder.append("\n")
                builder.append(item.target)
            }
        }
        tvSelectedContent.text = builder.toString()
    }

    private fun onCloseClick(it: View) {
        Tracker.onClick(it)
        dismiss()
    }

    /**
     * While a finger is down, the parent is told not to intercept, so a scrolling container won't
     * take drags meant for the text field; release or cancel hands control back. Returning false
     * lets the EditText still handle the touch itself.
     */
    private fun onAdditionalTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> view.parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return false
    }

    /**
     * Done, Send and Go actions, or a hardware Enter key-down, submit and consume the event.
     * Anything else returns false, so the default editor handling runs.
     */
    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val isDoneAction = actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_GO
        val isEnterKey = event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
        return if (isDoneAction || isEnterKey) {
            submitFeedback()
            true
        } else {
            false
        }
    }

    private fun submitFeedback() {
        if (feedbackState.isLocked) return
        if (feedbackState.selectedIds.isEmpty()) {
            ToastUtils.showLongToastRes(context, R.string.translation_feedback_select_required)
            return
        }

        // A null or blank sourceText aborts with the failure toast before any tracking or network
        // call.
        val sourceTrimmed = sourceText?.trim().orEmpty()
        if (sourceTrimmed.isEmpty()) {
            ToastUtils.showLongToastRes(context, R.string.translation_feedback_submit_fail)
            return
        }

        // Option 1 maps review to "good". Otherwise the labels of the chosen ids 2..5 are joined
        // with commas; for example, {2, 5} gives the semantic-error and punctuation-error strings
        // joined by ",". If no id in 2..5 is chosen, review is left out.
        val jsonObject = JSONObject()
        try {
            if (feedbackState.selectedIds.contains(1)) {
                jsonObject.put("review", "good")
            } else {
                val detailTags = feedbackState.selectedIds.filter { it in 2..5 }.toList()
                val tagArray = detailTags.mapNotNull { option ->
                    when (option) {
                        2 -> context.getString(R.string.translation_feedback_semantic_error)
                        3 -> context.getString(R.string.translation_feedback_missing_or_hallucination)
                        4 -> context.getString(R.string.translation_feedback_stiff_or_role_error)
                        5 -> context.getString(R.string.translation_feedback_punctuation_error)
                        else -> null
                    }
                }
                if (tagArray.isNotEmpty()) {
                    jsonObject.put("review", tagArray.joinToString(","))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 埋点：提交反馈。review 为 good 时为"完全正确"，否则为选中的各错因状态文案
        DataTrackingUtil.trackEventObject("submit_web_translation_feedback", jsonObject)

        // Locking before the launch and refreshing the button blocks a second submit, from a tap
        // or the keyboard, until the result arrives.
        feedbackState.isLocked = true
        updateSubmitButton()

        // The extra text is trimmed before it is stored. An empty result is sent as null through
        // takeIf.
        feedbackState.inputText = etAdditional.text?.toString()?.trim().orEmpty()

        val request = TranslationFeedbackRequest(
            evaluation = feedbackState.selectedIds.map { it as Int },
            page_id = payload.page_id,
            additional = feedbackState.inputText.takeIf { it.isNotEmpty() },
            url = sourceTrimmed ?: "",
            selections = payload.selections,
            pre_sentence = payload.pre_sentence,
            after_sentence = payload.after_sentence,
            style = requestId,
            model = payload.model,
        )

        scope.launch {
            val result = withContext(Dispatchers.IO) {
                feedbackRepository.submitFeedback(request)
            }
            // The lock is released on both success and error, so the user can retry after a
            // failure toast; only error_code 0 closes the popup.
            feedbackState.isLocked = false
            updateSubmitButton()
            when (result) {
                is Result.ResultSuccess -> {
                    if ((result.data as TranslationFeedbackResponse).error_code == 0) {
                        KeyboardUtils2.hideKeyboard(etAdditional)
                        ToastUtils.showLongToastRes(context, R.string.translation_feedback_submit_success)
                        dismiss()
                    } else {
                        ToastUtils.showLongToastRes(context, R.string.translation_feedback_submit_fail)
                    }
                }
                is Result.ResultError -> {
                    ToastUtils.showLongToastRes(context, R.string.translation_feedback_submit_fail)
                }
            }
        }
    }

    /**
     * Stores the row and icon under optionId and routes row taps to onOptionClick. The trailing
     * applySelection(null) changes no selection; it only redraws icons for the rows bound so far
     * and refreshes the button. That refresh needs btnSubmit to have been set already by initView.
     */
    private fun bindOptionRow(
        parent: View,
        optionId: Int,
        rowId: Int,
        iconId: Int,
    ) {
        val row = parent.findViewById<LinearLayout>(rowId)
        val icon = parent.findViewById<ImageView>(iconId)
        optionRows[optionId] = row
        optionIcons[optionId] = icon
        row.setOnClickListener { onOptionClick(optionId, it) }
        applySelection(null)
    }

    /**
     * After the toggle, when hasMidRangeSelection reports false, the extra text is cleared and the
     * keyboard hidden, so stale text isn't carried into a later submit.
     */
    private fun onOptionClick(optionId: Int, it: View) {
        Tracker.onClick(it)
        applySelection(optionId)
        updateAdditionalVisibility()
        if (!feedbackState.hasMidRangeSelection()) {
            etAdditional.setText("")
            KeyboardUtils2.hideKeyboard(etAdditional)
        }
    }

    private fun updateAdditionalVisibility() {
        layoutAdditionalContainer.isVisible = feedbackState.hasMidRangeSelection()
    }

    /**
     * Tapping an already chosen id deselects it. Option 1 is exclusive with the others: choosing 1
     * from {2, 4} leaves {1}, and choosing 3 from {1} leaves {3}. Options 2..5 otherwise combine,
     * so adding 3 to {2} gives {2, 3}. The keyboard is hidden when such a switch drops earlier
     * choices. Each call then repaints all bound icons from the set and refreshes the submit
     * button.
     */
    private fun applySelection(optionId: Int?) {
        val selected = feedbackState.selectedIds
        optionId?.let {
            if (selected.contains(it)) {
                selected.remove(it)
            } else {
                if (it == 1) {
                    val hadOtherSelections = selected.any { selectedId -> selectedId != 1 }
                    selected.clear()
                    selected.add(1)
                    if (hadOtherSelections) {
                        KeyboardUtils2.hideKeyboard(etAdditional)
                    }
                } else {
                    val hadPerfect = selected.contains(1)
                    selected.remove(1)
                    selected.add(it)
                    if (hadPerfect) {
                        KeyboardUtils2.hideKeyboard(etAdditional)
                    }
                }
            }
        }

        optionIcons.forEach { (id, icon) ->
            val iconRes = if (selected.contains(id)) {
                R.drawable.baseline_checked_circle
            } else {
                R.drawable.baseline_uncheck_circle
            }
            icon.setImageResource(iconRes)
        }
        updateSubmitButton()
    }

    /**
     * The enabled state comes from canSubmit. The background swaps between the green and gray
     * drawables, while the text stays white in both states.
     */
    private fun updateSubmitButton() {
        val enabled = feedbackState.canSubmit()
        btnSubmit.isEnabled = enabled
        btnSubmit.setBackgroundResource(
            if (enabled) R.drawable.green_radius24_but else R.drawable.graycc_radius24_but
        )
        btnSubmit.setTextColor(context.getColor(R.color.white))
    }
}
