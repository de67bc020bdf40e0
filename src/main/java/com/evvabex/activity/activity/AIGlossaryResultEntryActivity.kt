/*
 * Shows the terms generated from a web page, lets the user pick an existing glossary or name a new
 * one, and saves them through AIGlossaryViewModel. onCreate reads the intent extras, binds views
 * and then passes the URL, any pending glossary id from AiGlossaryTaskManager and the source text
 * to the view model. Each observed LiveData drives one part of the UI. User actions go back to the
 * view model as setMode, selectGlossary, setDictName and submit calls. A successful save returns
 * RESULT_OK and closes the screen.
 */
package com.evvabex.activity.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.GlossaryAdapter
import app.translate.AIGlossaryViewModel
import app.translate.AIGlossaryViewModel.DictMode

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.AIGlossaryDictItem
import com.evvabex.activity.model.Glossary
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.ToastUtils

import androidx.core.content.ContextCompat

import popup.AiGlossaryOptionPopup

/**
 * 网页取词 AI 生成结果入口页，负责展示已生成词条并创建词库。
 */
class AIGlossaryResultEntryActivity : BaseActivity() {

    /**
     * Created lazily on first access, which is in initView when it is attached to the
     * RecyclerView.
     */
    private val adapter: GlossaryAdapter by lazy { GlossaryAdapter() }
    private lateinit var viewModel: AIGlossaryViewModel

    private lateinit var tvTitle: TextView
    private lateinit var ivClose: ImageView
    private lateinit var rvResult: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvModeExisting: TextView
    private lateinit var tvModeNew: TextView
    private lateinit var layoutSelectExisting: LinearLayout
    private lateinit var tvSelectedDict: TextView
    private lateinit var etNewDictName: EditText
    private lateinit var tvDuplicateTips: TextView
    private lateinit var btnConfirm: Button

    /**
     * Cached copy of dictListLive. showDictPopup turns its positions into option keys and
     * onDictItemSelected reads them back by index, so both must see the same list.
     */
    private var glossaryList: List<Glossary> = emptyList()

    /**
     * Only one popup is kept at a time. It is replaced on each showDictPopup and dismissed in
     * onDestroy.
     */
    private var dictPopup: AiGlossaryOptionPopup? = null
    /**
     * The trimmed URL extra, or null when the extra is missing or blank.
     */
    private var webUrl: String? = null

    private fun initViewModel() {
        viewModel = ViewModelProvider(this).get(AIGlossaryViewModel::class.java)
    }

    /**
     * Registered after setUrl and the pending-id selection in onCreate, with the activity as
     * lifecycle owner, so any values those calls set reach the UI once the activity becomes
     * active.
     */
    private fun observeViewModel() {
        viewModel.generatedCountLive.observe(this, Observer { updateTitle(it) })
        viewModel.generatedTermsLive.observe(this, Observer { updateEmptyState(it) })
        viewModel.loadingLive.observe(this, Observer { updateProgress(it) })
        viewModel.dictListLive.observe(this, Observer { setGlossaryList(it) })
        viewModel.selectedGlossaryLive.observe(this, Observer { updateSelectedDict(it) })
        viewModel.modeLive.observe(this, Observer { onModeChanged(it) })
        viewModel.canSaveLive.observe(this, Observer { updateConfirmButton(it) })
        viewModel.submittingLive.observe(this, Observer { updateConfirmText(it) })
        viewModel.messageResLive.observe(this, Observer { showErrorMessage(it) })
        viewModel.messageLive.observe(this, Observer { showMessage(it) })
        // Both name-error streams only trigger refreshDuplicateTips, which reads both current
        // values itself; the delivered argument is ignored.
        viewModel.dictNameErrorResLive.observe(this, Observer { onCountChanged(it) })
        viewModel.dictNameErrorLive.observe(this, Observer { onTipsChanged(it) })
        viewModel.saveSucceededLive.observe(this, Observer { onSaveSuccess(it) })
    }

    private fun updateProgress(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun setGlossaryList(list: List<Glossary>) {
        glossaryList = list
    }

    private fun updateSelectedDict(dict: Glossary?) {
        // With no selection, the please_choose placeholder is shown in the tip colour instead of
        // the title colour.
        tvSelectedDict.text = dict?.name1 ?: getString(R.string.please_choose)
        val colorRes = if (dict != null) R.color.web_popwindow_title else R.color.style_tip_text
        tvSelectedDict.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    /**
     * Highlights the chosen tab with the rounded white background and swaps the existing-glossary
     * picker row for the new-name field. The tips are refreshed because their content depends on
     * the mode.
     */
    private fun onModeChanged(mode: DictMode) {
        val primary = ContextCompat.getColor(this, R.color.web_popwindow_title)
        val secondary = ContextCompat.getColor(this, R.color.web_container_count)
        if (mode == DictMode.EXISTING) {
            tvModeExisting.setBackgroundResource(R.drawable.white_set_button_r6_bt)
            tvModeNew.background = null
            tvModeExisting.setTextColor(primary)
            tvModeNew.setTextColor(secondary)
            layoutSelectExisting.visibility = View.VISIBLE
            etNewDictName.visibility = View.GONE
        } else {
            tvModeNew.setBackgroundResource(R.drawable.white_set_button_r6_bt)
            tvModeExisting.background = null
            tvModeNew.setTextColor(primary)
            tvModeExisting.setTextColor(secondary)
            layoutSelectExisting.visibility = View.GONE
            etNewDictName.visibility = View.VISIBLE
        }
        refreshDuplicateTips()
    }

    /**
     * Enabled state, background and text colour all follow canSaveLive together.
     */
    private fun updateConfirmButton(canSubmit: Boolean) {
        btnConfirm.isEnabled = canSubmit
        btnConfirm.setBackgroundResource(
            if (canSubmit) R.drawable.green_radius24_but else R.drawable.graycc_radius24_but
        )
        btnConfirm.setTextColor(
            getColor(if (canSubmit) R.color.white else R.color.login_bt_unable)
        )
    }

    private fun updateConfirmText(submitting: Boolean) {
        btnConfirm.text = if (submitting) {
            getString(R.string.ai_glossary_saving)
        } else {
            getString(R.string.confirm)
        }
    }

    /**
     * Null is ignored. After the toast the view model is told to clear the resource id, so the
     * same value is not shown again.
     */
    private fun showErrorMessage(messageRes: Int?) {
        val res = messageRes ?: return
        ToastUtils.showLongToast(this, getString(res))
        viewModel.clearMessageRes()
    }

    /**
     * Null or empty text is skipped; otherwise the message is toasted once and cleared in the view
     * model.
     */
    private fun showMessage(message: String?) {
        if (message.isNullOrEmpty()) return
        ToastUtils.showLongToast(this, message)
        viewModel.clearMessage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the window background transparent, so only the layout's own content is drawn over
        // the screen behind it.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.ai_glossary_result_popwindow)
        webUrl = intent?.getStringExtra(EXTRA_WEB_URL)?.trim()?.takeIf { it.isNotEmpty() }
        // Views must be bound before observers run, because every observer writes to a view. The
        // view model must exist before setUrl.
        initView()
        initViewModel()
        viewModel.setUrl(webUrl)
        // The pending id is consumed once: it is applied as the selection and then cleared from
        // the task manager.
        val pendingGlossaryId = AiGlossaryTaskManager.getPendingGlossaryId()
        if (!pendingGlossaryId.isNullOrEmpty()) {
            viewModel.setSelectedGlossaryId(pendingGlossaryId)
            AiGlossaryTaskManager.clearPendingGlossaryId()
        }
        bindListeners()
        observeViewModel()
        // The generate-id extra is passed to the view model as source text and may be null.
        viewModel.setSourceText(intent?.getStringExtra(EXTRA_DICT_GENERATE_ID))
    }

    private fun bindListeners() {
        ivClose.setOnClickListener {
            Tracker.onClick(it)
            finish()
        }
        tvModeExisting.setOnClickListener {
            Tracker.onClick(it)
            viewModel.setMode(DictMode.EXISTING)
        }
        tvModeNew.setOnClickListener {
            Tracker.onClick(it)
            viewModel.setMode(DictMode.NEW)
        }
        // Both the picker row and its label open the same glossary popup.
        layoutSelectExisting.setOnClickListener {
            Tracker.onClick(it)
            showDictPopup()
        }
        tvSelectedDict.setOnClickListener {
            Tracker.onClick(it)
            showDictPopup()
        }
        // Every edit sends the full current text to the view model. A null Editable sends null.
        etNewDictName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                viewModel.setDictName(s?.toString())
            }
        })
        btnConfirm.setOnClickListener {
            Tracker.onClick(it)
            viewModel.submit()
        }
    }

    private fun initView() {
        tvTitle = findViewById(R.id.tv_ai_glossary_result_title)
        ivClose = findViewById(R.id.iv_ai_glossary_result_close)
        rvResult = findViewById(R.id.rv_ai_glossary_result)
        progressBar = findViewById(R.id.progress_ai_glossary_result)
        tvEmpty = findViewById(R.id.tv_ai_glossary_result_empty)
        tvModeExisting = findViewById(R.id.tv_ai_glossary_mode_existing)
        tvModeNew = findViewById(R.id.tv_ai_glossary_mode_new)
        layoutSelectExisting = findViewById(R.id.layout_ai_glossary_select_existing)
        tvSelectedDict = findViewById(R.id.tv_ai_glossary_selected_dict)
        etNewDictName = findViewById(R.id.et_ai_glossary_new_dict_name)
        tvDuplicateTips = findViewById(R.id.tv_ai_glossary_duplicate_tips)
        btnConfirm = findViewById(R.id.btn_ai_glossary_confirm)

        rvResult.layoutManager = LinearLayoutManager(this)
        rvResult.adapter = adapter
    }

    /**
     * Acts only on true. The flag is cleared before the result is set and the screen finishes.
     */
    private fun onSaveSuccess(saved: Boolean?) {
        if (saved != true) return
        viewModel.clearSaveSucceeded()
        setResult(RESULT_OK)
        finish()
    }

    private fun updateTitle(count: Int?) {
        // The count is formatted into the title string as delivered, including when it is null.
        tvTitle.text = getString(R.string.ai_glossary_result_generated_title_count, count)
    }

    /**
     * Feeds the list to the adapter and shows the empty label only when the list has no items.
     */
    private fun updateEmptyState(list: List<AIGlossaryDictItem>) {
        adapter.setItems(list)
        tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showDictPopup() {
        // With no glossaries loaded, a toast is shown instead of an empty popup.
        if (glossaryList.isEmpty()) {
            ToastUtils.showLongToast(this, getString(R.string.my_glossary_no_glossary_tips))
            return
        }
        dictPopup?.dismiss()
        // Option keys are list positions as strings, so the third glossary gets key "2".
        val options = glossaryList.mapIndexed { index, glossary ->
            AiGlossaryOptionPopup.OptionItem(index.toString(), glossary.name1, null, null, null)
        }
        val selectedGlossary = viewModel.selectedGlossaryLive.value
        val selectedIndex = if (selectedGlossary == null) {
            null
        } else {
            // The current selection is matched by id. A -1 result becomes null, so no option is
            // preselected.
            glossaryList.indexOfFirst { it.id == selectedGlossary.id }.takeIf { it >= 0 }
        }
        dictPopup = AiGlossaryOptionPopup(
            this,
            options,
            selectedIndex?.toString()
        ) { option ->
            onDictItemSelected(option as AiGlossaryOptionPopup.OptionItem?)
        }
        val anchor = tvSelectedDict
        val displayMetrics = resources.displayMetrics
        // The popup is 280dp wide; at density 3 that is 840px.
        val width = (280 * displayMetrics.density).toInt()
        dictPopup?.setWidth(width)
        // Measures the content at that exact width with unbounded height to get its natural height
        // before showing, because the height is needed to place the popup above the anchor.
        dictPopup?.contentView?.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val popupHeight = dictPopup?.contentView?.measuredHeight ?: 0
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // Right-aligned with a 16dp margin, placed 17dp above the anchor
        val xoff = displayMetrics.widthPixels - width - (16 * displayMetrics.density).toInt()
        // At density 3 on a 1080px-wide screen, xoff = 1080 - 840 - 48 = 192. With the anchor top
        // at 1500 and a popup height of 600, yoff = 1500 - 600 - 51 = 849.
        val yoff = location[1] - popupHeight - (17 * displayMetrics.density).toInt()
        // Shown against the root view with NO_GRAVITY, so xoff and yoff act as absolute window
        // positions.
        dictPopup?.show(anchor.rootView, Gravity.NO_GRAVITY, xoff, yoff)
    }

    private fun onDictItemSelected(option: AiGlossaryOptionPopup.OptionItem?) {
        // Parses the key back to a list index. A non-numeric key or an index beyond glossaryList
        // is ignored.
        val index = option?.key?.toIntOrNull() ?: return
        val selectedDict = glossaryList.getOrNull(index) ?: return
        viewModel.selectGlossary(selectedDict)
    }

    /**
     * In EXISTING mode, or before any mode is set, shows the fixed duplicate hint in the tip
     * colour. In NEW mode, shows the name error in red, taking the literal message over the
     * resource one. With no error the tip becomes INVISIBLE rather than GONE, so its space is
     * kept.
     */
    private fun refreshDuplicateTips() {
        val mode = viewModel.modeLive.value ?: DictMode.EXISTING
        if (mode == DictMode.EXISTING) {
            tvDuplicateTips.visibility = View.VISIBLE
            tvDuplicateTips.text = getString(R.string.ai_glossary_duplicate_tips)
            tvDuplicateTips.setTextColor(ContextCompat.getColor(this, R.color.style_tip_text))
            return
        }
        val tips = viewModel.dictNameErrorLive.value
            ?: viewModel.dictNameErrorResLive.value?.let(::getString)
        if (!tips.isNullOrEmpty()) {
            tvDuplicateTips.visibility = View.VISIBLE
            tvDuplicateTips.text = tips
            tvDuplicateTips.setTextColor(ContextCompat.getColor(this, R.color.warning_red))
        } else {
            tvDuplicateTips.visibility = View.INVISIBLE
        }
    }

    private fun onCountChanged(count: Int?) {
        refreshDuplicateTips()
    }

    private fun onTipsChanged(tips: String?) {
        refreshDuplicateTips()
    }

    /**
     * Dismisses the popup before the activity is destroyed, so its window is not left attached.
     */
    override fun onDestroy() {
        dictPopup?.dismiss()
        dictPopup = null
        super.onDestroy()
    }

    /**
     * A touch that starts outside the focused EditText clears its focus and hides the keyboard.
     * The event is still dispatched normally afterwards.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is EditText) {
                val outRect = Rect()
                view.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    view.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        /**
         * Intent extra keys read in onCreate: the generate id is passed on as source text, and the
         * URL is trimmed.
         */
        const val EXTRA_DICT_GENERATE_ID = "extra_dict_generate_id"
        const val EXTRA_WEB_URL = "extra_web_url"
    }
}
