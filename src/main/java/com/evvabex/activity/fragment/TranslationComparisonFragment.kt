/*
 * Shows a source text with the main model's translation beside a comparison translation from
 * another model the user can pick. Values flow from the view model's LiveData, observed in
 * observeViewModel, into the text views. Picking a model in the FlowLayout's adapter sends a new
 * translate request, and the result comes back through the same observers. Long sections are
 * folded to a third of the visible window height, measured once on the first layout pass. A sticky
 * header above the scroll view follows the section in view and mirrors its fold button;
 * setViewModel must be called before the view is created, or no clicks or observers are bound.
 */
package com.evvabex.activity.fragment

import android.app.Activity
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.model.AiModel
import com.evvabex.activity.utils.AiModelRepository
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.FlowLayout
import com.facebook.drawee.view.SimpleDraweeView
import app.adapter.AiModelAdapter
import app.translate.TranslateViewModel
import org.json.JSONObject

/**
 * Built through create() with no arguments bundle, so the view model reaches it only through
 * setViewModel.
 */
class TranslationComparisonFragment : Fragment() {

    companion object {
        fun create(): TranslationComparisonFragment {
            return TranslationComparisonFragment()
        }
    }

    /**
     * Each view is found in the inflated layout on first access and then kept by the lazy delegate
     * for the life of this fragment instance; requireView throws if one is read before
     * onCreateView has returned.
     */
    private val aiModeTitle: DrawableTextView by lazy { requireView().findViewById(R.id.ai_mode_title) }
    private val aiModelIcon: SimpleDraweeView by lazy { requireView().findViewById(R.id.ai_model_icon) }
    private val editButton: DrawableTextView by lazy { requireView().findViewById(R.id.btn_edit) }
    private val originalContent: TextView by lazy { requireView().findViewById(R.id.content_original) }
    private val otherModelTranslationContent: TextView by lazy { requireView().findViewById(R.id.content_other_model_translation) }
    private val contentScrollView: NestedScrollView by lazy { requireView().findViewById(R.id.content_scrollview) }
    private val translationContent: TextView by lazy { requireView().findViewById(R.id.content_translation) }
    private val modelTranslationExpand: DrawableTextView by lazy { requireView().findViewById(R.id.model_translation_expand) }
    private val modelTranslationLayout: LinearLayout by lazy { requireView().findViewById(R.id.model_translation_layout) }
    private val otherAiModeTitle: DrawableTextView by lazy { requireView().findViewById(R.id.other_ai_mode_title) }
    private val otherAiModelIcon: SimpleDraweeView by lazy { requireView().findViewById(R.id.other_ai_model_icon) }
    private val otherModelList: FlowLayout by lazy { requireView().findViewById(R.id.other_model_list) }
    private val otherModelTranslationLayout: LinearLayout by lazy { requireView().findViewById(R.id.other_model_translation_layout) }
    private val otherTranslationCopy: ImageView by lazy { requireView().findViewById(R.id.other_translation_copy) }
    private val otherTranslationUp: ImageView by lazy { requireView().findViewById(R.id.other_translation_up) }
    private val titleExpand: DrawableTextView by lazy { requireView().findViewById(R.id.title_expand) }
    private val titleLayout: LinearLayout by lazy { requireView().findViewById(R.id.title_layout) }
    private val titleOriginalExpand: DrawableTextView by lazy { requireView().findViewById(R.id.title_original_expand) }
    private val titleOriginalLayout: LinearLayout by lazy { requireView().findViewById(R.id.title_original_layout) }
    private val titleTop: TextView by lazy { requireView().findViewById(R.id.title_top) }
    private val translationCopy: ImageView by lazy { requireView().findViewById(R.id.translation_copy) }
    private val translationUp: ImageView by lazy { requireView().findViewById(R.id.translation_up) }

    /**
     * Models offered for comparison: every repository model except the active one, cloned and
     * deselected. It is rebuilt on each model emission, and the adapter is handed this same list
     * instance.
     */
    private val modelList: MutableList<AiModel> = mutableListOf()
    /**
     * Height in pixels of the window's visible frame, captured on the first global layout; a third
     * of it is the folded height of a long section.
     */
    private var displayHeight: Int = 0
    /**
     * Keyed by the content view ids content_original and content_translation; true means that
     * section is expanded, false means folded or not foldable.
     */
    private val expandStates: MutableMap<Int, Boolean> = mutableMapOf()
    private var viewModel: TranslateViewModel? = null
    private var selectedModel: AiModel? = null
    /**
     * The in-section fold button that the header's fold button forwards its clicks to; the scroll
     * listener sets it.
     */
    private var currentExpandView: DrawableTextView? = null
    private var modelAdapter: AiModelAdapter? = null
    /**
     * Makes fold setup run once per view creation; the layout listener is never removed, so later
     * layout passes reach it but do nothing.
     */
    private var layoutReady: Boolean = false
    /**
     * Id used as the expandStates key for the header button; it stays null until the first scroll.
     */
    private var currentSection: Int? = null
    /**
     * Set true only by an ERROR state and false by FINISH; while true, a tap on the comparison
     * text resends the request.
     */
    private var retryEnabled: Boolean = false

    /**
     * Must be called before onViewCreated; a later call leaves all click listeners and observers
     * unbound.
     */
    fun setViewModel(viewModel: TranslateViewModel?) {
        this.viewModel = viewModel
    }

    override fun onPause() {
        Tracker.onPause(this)
        super.onPause()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Tracker.setUserVisibleHint(this, isVisibleToUser)
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contentLayout = view.findViewById<View>(R.id.content)
        layoutReady = false
        // Heights are known only after measurement, so fold setup waits for the first global
        // layout pass instead of running here.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener {
            if (!layoutReady) {
                val rect = Rect()
                // The visible display frame excludes system bars and a shown soft keyboard, so a
                // keyboard open at that moment gives a smaller fold height.
                contentLayout.getWindowVisibleDisplayFrame(rect)
                displayHeight = rect.height()
                setupFoldSection(
                    R.id.content_original,
                    R.id.title_original_expand,
                    R.id.content_original_fold_cove
                )
                setupFoldSection(
                    R.id.content_translation,
                    R.id.model_translation_expand,
                    R.id.content_translation_fold_cove
                )
                layoutReady = true
            }
        }
        if (viewModel != null) {
            bindClickListeners()
            observeViewModel()
        }
        // Runs after observeViewModel, so the observers are registered before it runs.
        viewModel?.initModel()
    }

    private fun bindClickListeners() {
        editButton.setOnClickListener {
            Tracker.onClick(it)
            viewModel?.setPageState(TranslateViewModel.PageState.INPUT)
        }

        translationCopy.setOnClickListener {
            Tracker.onClick(it)
            // Copies the main model's current output, or an empty string when there is none.
            val original = viewModel?.output?.value ?: ""
            copyToClipboard(original)
        }

        otherTranslationCopy.setOnClickListener {
            Tracker.onClick(it)
            copyToClipboard(otherModelTranslationContent.text.toString())
        }

        translationUp.setOnClickListener {
            Tracker.onClick(it)
            // Only swaps the icon; unlike the comparison like button, no tracking event is sent.
            translationUp.setImageResource(R.drawable.bottom_green_like)
        }

        otherTranslationUp.setOnClickListener {
            Tracker.onClick(it)
            // JSONObject.put with a null value removes the key, so a missing model or input is
            // simply left out of the event.
            val props = JSONObject()
            props.put("model", selectedModel?.getValue())
            props.put("trans_type", viewModel?.lastInput)
            DataTrackingUtil.trackEventObject("better_translation", props)
            otherTranslationUp.setImageResource(R.drawable.bottom_green_like)
        }

        // The three checks run in document order, and each later match overwrites the header text
        // set by an earlier one, so the header names the lowest section reached. With the 15dp
        // margin taken as 30px and modelTranslationLayout.top at 800, the header switches to the
        // model-translation title once scrollY reaches 770.
        contentScrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                currentSection = R.id.content_original
                // The original-text header appears only once its title has scrolled past and the
                // scroll exceeds 15dp, so a small scroll at the top keeps the header hidden.
                if (scrollY >= titleOriginalLayout.top && scrollY > DensityUtils.dp2px(
                        requireContext(),
                        15.0f
                    )
                ) {
                    titleLayout.visibility = View.VISIBLE
                    titleTop.text = resources.getString(R.string.source_title)
                    currentSection = R.id.content_original
                    titleTop.setTextColor(resources.getColor(R.color.ai_model_remain))
                    currentExpandView = titleOriginalExpand
                    titleExpand.visibility = View.VISIBLE
                } else {
                    titleLayout.visibility = View.GONE
                }
                if (scrollY >= modelTranslationLayout.top - DensityUtils.dp2px(
                        requireContext(),
                        15.0f
                    )
                ) {
                    currentSection = R.id.content_translation
                    titleLayout.visibility = View.VISIBLE
                    titleTop.text = resources.getString(R.string.model_translation)
                    titleTop.setTextColor(resources.getColor(R.color.ai_model_remain))
                    currentExpandView = modelTranslationExpand
                    titleExpand.visibility = View.VISIBLE
                }
                // Only the two upper sections are set up for folding, so the header's fold button
                // is hidden over the comparison section.
                if (scrollY >= otherModelTranslationLayout.top - DensityUtils.dp2px(
                        requireContext(),
                        15.0f
                    )
                ) {
                    currentSection = R.id.content_translation
                    titleLayout.visibility = View.VISIBLE
                    titleTop.text = resources.getString(R.string.other_model_translation)
                    titleTop.setTextColor(resources.getColor(R.color.color1))
                    titleExpand.visibility = View.GONE
                }
                // Runs after every scroll so the header label matches expandStates for whichever
                // section currentSection ended up as.
                updateFoldButton()
            }
        })

        // Clicking the section's own button keeps a single state for both buttons; the label is
        // then refreshed from that state. If nothing has been scrolled yet, currentExpandView is
        // null and only the refresh happens.
        titleExpand.setOnClickListener {
            Tracker.onClick(it)
            currentExpandView?.callOnClick()
            updateFoldButton()
        }

        otherModelTranslationContent.setOnClickListener {
            Tracker.onClick(it)
            // Resends the current source text and last input with the model that failed, so a tap
            // repeats the same request.
            if (retryEnabled) {
                // 重新发送
                viewModel?.translate(
                    viewModel?.error?.value,
                    viewModel?.lastInput,
                    selectedModel
                )
            }
        }
    }

    private fun observeViewModel() {
        val vm = viewModel ?: return

        // Translation states drive only the comparison text view: PROGRESS shows a waiting
        // message, ERROR shows an underlined, tappable message, and FINISH restores the normal
        // colour and leaves the text to the text observer.
        vm.translationState?.observe(viewLifecycleOwner, { state ->
            when (state) {
                TranslateViewModel.TranslationProgress.PROGRESS -> {
                    // Masking with the flag's inverse clears only the underline and keeps every
                    // other paint flag.
                    otherModelTranslationContent.paintFlags =otherModelTranslationContent.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                    otherModelTranslationContent.setText(resources.getString(R.string.please_wait_moment))
                    otherModelTranslationContent.setTextColor(resources.getColor(R.color.please_wait_moment_text))
                }

                TranslateViewModel.TranslationProgress.FINISH -> {
                    retryEnabled = false
                    otherModelTranslationContent.setTextColor(resources.getColor(R.color.main_set_text))
                    otherModelTranslationContent.paintFlags =
                        otherModelTranslationContent.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                }

                TranslateViewModel.TranslationProgress.ERROR -> {
                    retryEnabled = true
                    otherModelTranslationContent.setText(resources.getString(R.string.translation_error))
                    otherModelTranslationContent.setTextColor(resources.getColor(R.color.color1))
                    otherModelTranslationContent.paintFlags =
                        otherModelTranslationContent.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                }

                // INPUT and a null value change nothing on this page.
                TranslateViewModel.TranslationProgress.INPUT, null -> {}
            }
        })

        vm.model?.observe(viewLifecycleOwner, { model ->
            if (model != null) {
                aiModelIcon.setImageURI(model.getModelIcon())
                // English and Japanese get their own names; any other language falls back to
                // getName.
                val language = KeyboardUtils2.getLanguage(requireContext())
                when (language) {
                    AppConstant.LANG_EN -> aiModeTitle.setText(model.getNameEn())
                    AppConstant.LANG_JP -> aiModeTitle.setText(model.getNameJa())
                    else -> aiModeTitle.setText(model.getName())
                }

                // 构建剩余模型列表（排除当前模型）
                modelList.clear()
                // An entry whose value equals the active model's value is skipped, so the
                // comparison list never contains the model already used for the main translation.
                for (item in AiModelRepository.instance.getAiModels()) {
                    if (item.getValue() == model.getValue()) continue
                    val cloned = item.clone()
                    cloned.setSelected(false)
                    modelList.add(cloned)
                }

                // 显示被选中的模型
                for (item in modelList) {
                    if (item.isSelected()) {
                        otherAiModelIcon.setImageURI(item.getModelIcon())
                        val lang = KeyboardUtils2.getLanguage(requireContext())
                        when (lang) {
                            AppConstant.LANG_EN -> otherAiModeTitle.setText(item.getNameEn())
                            AppConstant.LANG_JP -> otherAiModeTitle.setText(item.getNameJa())
                            else -> otherAiModeTitle.setText(item.getName())
                        }
                    }
                }

                // The first remaining model becomes the default comparison target: the header
                // shows it, the like icon is reset and the view model is told of the choice. If
                // the repository holds only the active model, the list is empty and no default is
                // set.
                if (modelList.isNotEmpty() && modelList[0] != null) {
                    modelList[0].setSelected(true)
                    selectedModel = modelList[0]
                    otherAiModelIcon.setImageURI(selectedModel?.getModelIcon())
                    val lang = KeyboardUtils2.getLanguage(requireContext())
                    when (lang) {
                        AppConstant.LANG_EN -> otherAiModeTitle.setText(selectedModel?.getNameEn())
                        AppConstant.LANG_JP -> otherAiModeTitle.setText(selectedModel?.getNameJa())
                        else -> otherAiModeTitle.setText(selectedModel?.getName())
                    }
                    otherTranslationUp.setImageResource(R.drawable.thumb_up_gary)
                    viewModel?.setSelectedModel(modelList[0])
                }

                // The cast throws if the fragment has no Activity context. A new adapter is built
                // on each model emission, over the same modelList.
                modelAdapter =
                    AiModelAdapter(context as Activity, modelList, object : AiModelAdapter.OnModelClickListener {
                        // Choosing a model updates the header, resets the like icon and requests a
                        // fresh comparison of the current source with that model; this path does
                        // not call setSelectedModel.
                        override fun onModelSelected(aiModel: AiModel) {
                            otherAiModelIcon.setImageURI(aiModel.getModelIcon())
                            selectedModel = aiModel
                            when {
                                KeyboardUtils2.getLanguage(requireContext()) == AppConstant.LANG_EN -> otherAiModeTitle.setText(aiModel.getNameEn())
                                KeyboardUtils2.getLanguage(requireContext()) == AppConstant.LANG_JP -> otherAiModeTitle.setText(aiModel.getNameJa())
                                else -> otherAiModeTitle.setText(aiModel.getName())
                            }
                            otherTranslationUp.setImageResource(R.drawable.thumb_up_gary)
                            viewModel?.translate(
                                viewModel?.error?.value,
                                viewModel?.lastInput,
                                aiModel
                            )
                        }
                    })
                otherModelList.setAdapter(modelAdapter)
            }
        })

        // output feeds the main model's translation, while text (below) feeds the comparison
        // translation.
        vm.output?.observe(viewLifecycleOwner, { text ->
            translationContent.setText(text)
        })

        vm.text?.observe(viewLifecycleOwner, { text ->
            otherModelTranslationContent.setText(text)
        })

        // flag controls only whether the edit button is shown.
        vm.flag?.observe(viewLifecycleOwner, { visibility ->
            editButton.visibility = if (visibility) View.VISIBLE else View.GONE
        })

        // The source text is shown and automatically sent to the selected other model. If there is
        // no other model, no translation is requested.
        vm.error?.observe(viewLifecycleOwner, { text ->
            originalContent.setText(text)
            // If the source text arrives before the model list is built, modelList is still empty
            // and no request is sent.
            if (modelList.isNotEmpty()) {
                viewModel?.translate(text, viewModel?.lastInput, selectedModel ?: modelList[0])
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_translation_comparison, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Tracker.onHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
    }

    /**
     * Changes the view's existing layout params in place, so the view must already have params, as
     * inflated children do; requestLayout applies the new height.
     */
    private fun setViewHeight(view: View, height: Int) {
        val params = view.layoutParams
        params.height = height
        view.requestLayout()
    }

    /**
     * Decides once whether a section can fold: content taller than a third of displayHeight is
     * clipped to that height, with the cover and button shown. For example, a displayHeight of
     * 1800 gives a 600px limit, so 900px of text is cut to 600, while 500px stays wrap_content
     * with its controls hidden. Either way the section starts as not expanded.
     */
    private fun setupFoldSection(contentId: Int, expandId: Int, coveId: Int) {
        val content = view?.findViewById<TextView>(contentId)
        val expand = view?.findViewById<DrawableTextView>(expandId)
        val cove = view?.findViewById<View>(coveId)

        // Returns without effect if the view is gone or an id is missing from the layout.
        if (content == null || expand == null || cove == null) return

        // measuredHeight reflects the text present at first layout; text set later does not rerun
        // this check because of the layoutReady guard.
        if (content.measuredHeight > displayHeight / 3) {
            expand.visibility = View.VISIBLE
            cove.visibility = View.VISIBLE
            expandStates[contentId] = false
            setViewHeight(content, displayHeight / 3)
        } else {
            expand.visibility = View.GONE
            cove.visibility = View.GONE
            expandStates[contentId] = false
            setViewHeight(content, LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        expand.setOnClickListener {
            Tracker.onClick(it)
            // A stored true means the section is expanded, so this click folds it back to a third
            // of displayHeight; otherwise it grows to wrap_content and hides the cover. The stored
            // state is then flipped.
            val collapsed = expandStates[contentId] == true
            if (collapsed) {
                expand.setText(R.string.unfold)
                expand.setRightDrawable(R.drawable.down_arrow_black)
                setViewHeight(content, displayHeight / 3)
                cove.visibility = View.VISIBLE
            } else {
                expand.setText(R.string.fold)
                cove.visibility = View.GONE
                expand.setRightDrawable(R.drawable.up_arrow_black)
                setViewHeight(content, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            expandStates[contentId] = !collapsed
        }
    }

    /**
     * Copies the text and confirms with a toast; requireContext throws if the fragment is
     * detached.
     */
    private fun copyToClipboard(text: String) {
        KeyboardUtils2.copyText(requireContext(), text)
        ToastUtils.showToast(requireContext(), getString(R.string.copied_to_clipboard))
    }

    /**
     * A lookup with a null or unknown key returns null, so before any scroll, or over an
     * unfoldable section, the header shows the unfold label.
     */
    private fun updateFoldButton() {
        if (expandStates[currentSection] == true) {
            titleExpand.setText(R.string.fold)
            titleExpand.setRightDrawable(R.drawable.up_arrow_black)
        } else {
            titleExpand.setText(R.string.unfold)
            titleExpand.setRightDrawable(R.drawable.down_arrow_black)
        }
    }
}
