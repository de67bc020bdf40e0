/*
 * Builds a full-screen popup for choosing the source and target languages of a translation, with a
 * second page for each language's accent and the speech speed. The constructor inflates one view
 * tree, wires every click to a private handler and picks list contents and styling from mode.
 * showWithLanguages or showWithStoredLanguages must then be called to load the two direction
 * buttons and display the window. Handlers keep one of the two buttons active, and both language
 * lists mark that button's code; list picks go to the active button and swap when they hit the
 * other side. Confirm either saves the pronunciation page and returns to the list, or reports both
 * languages and dismisses.
 */
package popup

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AccentListAdapter
import app.adapter.LanguageAdapter2
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.CLanguage
import com.evvabex.activity.model.SupportingLanguage
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.TransDirectionButton

/**
 * 翻译方向选择弹窗
 * 包含语言选择和发音设置功能
 */
class LanguageDirectionPopup2(
    private val activity: Activity,
    private val mode: Int,
    private val listener: LanguagesSelectedListener
) {
    // PopupWindow实例
    private val popupView: View = LayoutInflater.from(activity).inflate(
        R.layout.file_translate_direction_popwindow, null
    )
    /**
     * Sized MATCH_PARENT in both directions, so the window covers the whole screen area; the panel
     * the user works with is select_layout inside it, and bg_view, when visible, closes the popup
     * on tap.
     */
    private var popupWindow: PopupWindow = PopupWindow(
        popupView,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )

    // 适配器 - 使用懒加载初始化
    val allLanguageAdapter: LanguageAdapter2 by lazy { createAllLanguageAdapter() }
    /**
     * Both list adapters are first touched in init when the RecyclerViews are wired, so they exist
     * before any show call; each routes clicks through its own listener class back into
     * applyChosenLanguage.
     */
    val recentLanguageAdapter: LanguageAdapter2 by lazy { createRecentLanguageAdapter() }
    /**
     * The accent adapters are created only when the pronunciation page first opens, and their
     * picks update the matching accent-name label through SourceAccentListener or
     * TargetAccentListener.
     */
    val sourceAccentAdapter: AccentListAdapter by lazy { createSourceAccentAdapter() }
    val targetAccentAdapter: AccentListAdapter by lazy { createTargetAccentAdapter() }

    // 当前选中的速度选项
    private var selectedSpeedView: TextView? = null

    /**
     * Setup runs once per instance; the same view tree, window and adapters are reused on every
     * later show, so state such as the active button and the open page carries over between shows.
     */
    init {
        // Outside touches, a non-null background and focus together let the window close on an
        // outside tap or the back key, in addition to the explicit dismiss paths below.
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isFocusable = true

        // Any exception during wiring is swallowed, so a missing view id leaves the remaining
        // listeners unset without failing construction.
        try {
            // 初始化RecyclerView
            popupView.findViewById<RecyclerView>(R.id.all_language_recycler).layoutManager =
                LinearLayoutManager(activity)
            popupView.findViewById<RecyclerView>(R.id.all_language_recycler).adapter =
                allLanguageAdapter

            popupView.findViewById<RecyclerView>(R.id.recently_language_recycler).layoutManager =
                LinearLayoutManager(activity)
            popupView.findViewById<RecyclerView>(R.id.recently_language_recycler).adapter =
                recentLanguageAdapter

            // 根据模式调整UI
            when (mode) {
                // Mode 0 keeps the pronunciation entry hidden until showLanguageList makes it
                // visible, and its click listener is registered only in this branch, so other
                // modes never open the pronunciation page.
                0 -> {
                    // Below API 35 clipping is turned off so the window may extend past the screen
                    // bounds; showWithLanguages then pushes the panel up by the navigation bar
                    // height.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        popupWindow.setClippingEnabled(false)
                    }
                    popupView.findViewById<DrawableTextView>(R.id.pronunciation_settings).visibility =
                        View.GONE
                    popupView.findViewById<DrawableTextView>(R.id.pronunciation_settings).setOnClickListener {
                        onPronunciationSettingsClick(it)
                    }
                    popupView.findViewById<ImageView>(R.id.direction_change)
                        .setImageResource(R.drawable.interactive2)
                }
                else -> {
                    // Mode 3 hides the backdrop, which also removes the onOutsideClick path, and
                    // skips the clipping change, just as showWithLanguages skips the bottom margin
                    // for mode 3.
                    if (mode == 3) {
                        popupView.findViewById<View>(R.id.bg_view).visibility = View.GONE
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        popupWindow.setClippingEnabled(false)
                    }
                    // Every non-zero mode shows both titles and the back button; onTitleClick
                    // reads that back-button visibility when deciding whether to dismiss.
                    popupView.findViewById<TextView>(R.id.source_title).visibility = View.VISIBLE
                    popupView.findViewById<TextView>(R.id.target_title).visibility = View.VISIBLE
                    popupView.findViewById<ImageView>(R.id.direction_change)
                        .setImageResource(R.drawable.interactive_dark)
                    popupView.findViewById<ImageButton>(R.id.back_bt).visibility = View.VISIBLE
                }
            }

            // 设置按钮事件监听器
            popupView.findViewById<ImageButton>(R.id.back_bt).setOnClickListener {
                // These listeners only forward to handlers, and each of those handlers first
                // reports the click to Tracker before acting.
                onBackClick(it)
            }
            popupView.findViewById<TextView>(R.id.title).setOnClickListener {
                onTitleClick(it)
            }
            popupView.findViewById<TransDirectionButton>(R.id.source).setOnClickListener {
                onSourceButtonClick(it)
            }
            popupView.findViewById<TransDirectionButton>(R.id.target).setOnClickListener {
                onTargetButtonClick(it)
            }
            popupView.findViewById<ImageView>(R.id.direction_change).setOnClickListener {
                onDirectionChangeClick(it)
            }
            popupView.findViewById<TextView>(R.id.confirm).setOnClickListener {
                onConfirmClick(it)
            }
            popupView.findViewById<View>(R.id.bg_view).setOnClickListener {
                onOutsideClick(it)
            }
        } catch (e: Exception) {
            // 忽略初始化异常
        }
    }

    /** 源语言重音选择回调 */
    private class SourceAccentListener(
        private val popup: LanguageDirectionPopup2
    ) : AccentListAdapter.AccentClickCallback {
        /**
         * Only the label is updated here; the adapter keeps the chosen accent itself, and
         * onConfirmClick reads accentName and accentValue back from it.
         */
        override fun onAccentSelected(accent: SupportingLanguage.Accent) {
            popup.showSourceAccentName(accent)
        }
    }

    /** 目标语言重音选择回调 */
    private class TargetAccentListener(
        private val popup: LanguageDirectionPopup2
    ) : AccentListAdapter.AccentClickCallback {
        override fun onAccentSelected(accent: SupportingLanguage.Accent) {
            popup.showTargetAccentName(accent)
        }
    }

    /** 全部语言列表点击回调 */
    private class AllLanguageListener(
        private val popup: LanguageDirectionPopup2
    ) : LanguageAdapter2.LanguageClickListener {
        /**
         * Both list listeners call the same handler, so a pick from the full list and a pick from
         * the recent list are treated identically.
         */
        override fun onLanguageSelected(selected: CLanguage) {
            popup.applyChosenLanguage(selected)
        }
    }

    /** 最近语言列表点击回调 */
    private class RecentLanguageListener(
        private val popup: LanguageDirectionPopup2
    ) : LanguageAdapter2.LanguageClickListener {
        override fun onLanguageSelected(selected: CLanguage) {
            popup.applyChosenLanguage(selected)
        }
    }

    /**
     * 语言选择监听接口
     */
    interface LanguagesSelectedListener {
        /**
         * Called once per confirm on the language page with the language objects held by the two
         * buttons, including any accent fields copied onto them earlier; the popup dismisses right
         * after.
         */
        fun onLanguagesSelected(sourceLanguage: CLanguage, targetLanguage: CLanguage)
    }

    /**
     * 创建源语言发音适配器
     */
    private fun createSourceAccentAdapter(): AccentListAdapter {
        return AccentListAdapter(activity, SourceAccentListener(this))
    }

    /**
     * 创建目标语言发音适配器
     */
    private fun createTargetAccentAdapter(): AccentListAdapter {
        return AccentListAdapter(activity, TargetAccentListener(this))
    }

    /**
     * 创建全部语言列表适配器
     */
    private fun createAllLanguageAdapter(): LanguageAdapter2 {
        // Mode 2 builds the list from the OCR language sets and every other mode from the general
        // ones; the adapter is built once, so mode 3 replaces its contents later through
        // updateData instead.
        val languages = when (mode) {
            2 -> LanguageManager.getInstance().ocrLanguages
            else -> LanguageManager.getInstance().supportingLanguages
        }
        return LanguageAdapter2(activity, languages, AllLanguageListener(this))
    }

    /**
     * 创建最近语言列表适配器
     */
    private fun createRecentLanguageAdapter(): LanguageAdapter2 {
        // Same mode split as the full list, using the recent-language sets.
        val languages = when (mode) {
            2 -> LanguageManager.getInstance().ocrRecentLanguages
            else -> LanguageManager.getInstance().recentLanguages
        }
        return LanguageAdapter2(activity, languages, RecentLanguageListener(this))
    }

    /**
     * 显示弹窗并设置语言
     * @param sourceLanguage 源语言
     * @param targetLanguage 目标语言
     * @param isSource 是否选中源语言按钮
     */
    fun showWithLanguages(sourceLanguage: CLanguage, targetLanguage: CLanguage, isSource: Boolean) {
        // Every failure in this method, including a null language on either button, is caught,
        // which leaves the popup unshown without any signal to the caller.
        try {
            KeyboardUtils2.applyLocale(activity)

            popupView.findViewById<TransDirectionButton>(R.id.source).setCLanguage(sourceLanguage)
            popupView.findViewById<TransDirectionButton>(R.id.target).setCLanguage(targetLanguage)

            // isSource decides which button starts active; both lists are then marked with that
            // button's code.
            if (isSource) {
                popupView.findViewById<TransDirectionButton>(R.id.source).applyState(true)
                popupView.findViewById<TransDirectionButton>(R.id.target).applyState(false)
                // Mode 3 reloads list contents per side: the source side uses
                // supportingLanguageList with webLanguageOptions and the target side
                // supportingLanguages with webRecentLanguages, the same pairs used by
                // onSourceButtonClick and onTargetButtonClick.
                if (mode == 3) {
                    allLanguageAdapter.updateData(
                        popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code,
                        LanguageManager.getInstance().supportingLanguageList
                    )
                    recentLanguageAdapter.updateData(
                        popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code,
                        LanguageManager.getInstance().webLanguageOptions
                    )
                } else {
                    allLanguageAdapter.setSelectedCode(popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code)
                    recentLanguageAdapter.setSelectedCode(popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code)
                }
            } else {
                popupView.findViewById<TransDirectionButton>(R.id.target).applyState(true)
                popupView.findViewById<TransDirectionButton>(R.id.source).applyState(false)
                if (mode == 3) {
                    allLanguageAdapter.updateData(
                        popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code,
                        LanguageManager.getInstance().supportingLanguages
                    )
                    recentLanguageAdapter.updateData(
                        popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code,
                        LanguageManager.getInstance().webRecentLanguages
                    )
                } else {
                    allLanguageAdapter.setSelectedCode(popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code)
                    recentLanguageAdapter.setSelectedCode(popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code)
                }
            }
            // Refresh runs after either branch so the marked rows redraw with the new selection.
            allLanguageAdapter.refresh()
            recentLanguageAdapter.refresh()

            // Android 15 以下版本为底部留出边距
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM && mode != 3) {
                // Example: a navigation bar of 130 gives a bottom margin of 130. That value is used
                // as the bottom margin only when it exceeds 10dp.
                val bottomPadding = ScreenUtils.getNavigationBarHeight(activity)
                // The cast requires select_layout's parent to give it FrameLayout.LayoutParams; a
                // failed cast is caught by the outer try and the popup is not shown.
                if (bottomPadding > DensityUtils.dp2px(activity, 10f)) {
                    val layoutParams =
                        popupView.findViewById<ConstraintLayout>(R.id.select_layout).layoutParams as FrameLayout.LayoutParams
                    layoutParams.bottomMargin = bottomPadding
                    popupView.findViewById<ConstraintLayout>(R.id.select_layout).layoutParams =
                        layoutParams
                    // Mode 2 leaves the navigation bar icons unchanged.
                    if (mode != 2) {
                        StatusBarUtil.setLightNavigationBarIcons(activity)
                    }
                }
            }

            // Shown only after the buttons, list marks and margin are set, centred on the
            // activity's decor view.
            popupWindow.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        } catch (e: Exception) {
            // 忽略显示异常
        }
    }

    /**
     * 显示弹窗（使用已存储的语言设置）
     * @param isSource 是否选中源语言按钮
     */
    fun showWithStoredLanguages(isSource: Boolean) {
        // Uses the pair stored in LanguageManager, languageMode1 as source and languageMode2 as
        // target.
        val lang1 = LanguageManager.getInstance().languageMode1
        val lang2 = LanguageManager.getInstance().languageMode2
        showWithLanguages(lang1, lang2, isSource)
    }

    /**
     * 应用选中的语言到当前选中的按钮
     */
    private fun applyChosenLanguage(selectedLanguage: CLanguage) {
        // The active button takes the pick. Example: source en, target zh, source active; picking
        // fr sets the source to fr, picking zh swaps to source zh and target en, and picking en
        // changes nothing. Swapping instead of setting keeps the two sides from holding the same
        // code.
        if (popupView.findViewById<TransDirectionButton>(R.id.source).isEnablingSelected()) {
            // 当前编辑模式为源语言
            if (!TextUtils.equals(
                    popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code,
                    selectedLanguage.language_code
                )
            ) {
                if (!TextUtils.equals(
                        popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code,
                        selectedLanguage.language_code
                    )
                ) {
                    // 不是目标语言，直接设置为源语言
                    popupView.findViewById<TransDirectionButton>(R.id.source)
                        .setCLanguage(selectedLanguage)
                } else {
                    // 是目标语言，交换
                    swapLanguageButtons()
                }
            }
        } else {
            // 当前编辑模式为目标语言
            if (!TextUtils.equals(
                    popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code,
                    selectedLanguage.language_code
                )
            ) {
                if (!TextUtils.equals(
                        popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code,
                        selectedLanguage.language_code
                    )
                ) {
                    // 不是源语言，直接设置为目标语言
                    popupView.findViewById<TransDirectionButton>(R.id.target)
                        .setCLanguage(selectedLanguage)
                } else {
                    // 是源语言，交换
                    swapLanguageButtons()
                }
            }
        }

        // 刷新列表选中状态
        allLanguageAdapter.setSelectedCode(selectedLanguage.language_code)
        // The picked code is marked in both lists even when no button changed; after a swap it
        // equals the active button's new code.
        allLanguageAdapter.refresh()
        recentLanguageAdapter.setSelectedCode(selectedLanguage.language_code)
        recentLanguageAdapter.refresh()
    }

    /**
     * 显示源语言发音名称
     */
    private fun showSourceAccentName(accent: SupportingLanguage.Accent) {
        // Called from SourceAccentListener; only the label changes, not the button's language.
        popupView.findViewById<DrawableTextView>(R.id.lang1_pron_name).text = accent.name
    }

    /**
     * 显示目标语言发音名称
     */
    private fun showTargetAccentName(accent: SupportingLanguage.Accent) {
        popupView.findViewById<DrawableTextView>(R.id.lang2_pron_name).text = accent.name
    }

    /**
     * 交换源语言和目标语言
     */
    private fun swapLanguageButtons() {
        // Swaps the language objects themselves, so any accent fields set on confirm move with
        // their language; which button is active does not change.
        val temp = popupView.findViewById<TransDirectionButton>(R.id.source).language
        popupView.findViewById<TransDirectionButton>(R.id.source)
            .setCLanguage(popupView.findViewById<TransDirectionButton>(R.id.target).language!!)
        popupView.findViewById<TransDirectionButton>(R.id.target).setCLanguage(temp!!)
    }

    /**
     * 切换到语言列表视图
     */
    private fun showLanguageList() {
        // Leaves the pronunciation page for the language page; back_bt is hidden here in every
        // mode, which onTitleClick reads when deciding whether to dismiss.
        popupView.findViewById<ImageButton>(R.id.back_bt).visibility = View.GONE
        popupView.findViewById<DrawableTextView>(R.id.pronunciation_settings).visibility =
            View.VISIBLE
        popupView.findViewById<TextView>(R.id.title).setText(R.string.language_settings)
        popupView.findViewById<NestedScrollView>(R.id.pronunciation_settings_view).visibility =
            View.GONE
    }

    /**
     * 切换到发音设置视图
     */
    private fun showPronunciationSettings() {
        // Rebuilds the page from the buttons' current languages each time it opens, including
        // titles, listeners and adapters, so it reflects swaps made on the language page.
        popupView.findViewById<DrawableTextView>(R.id.pronunciation_settings).visibility = View.GONE
        popupView.findViewById<TextView>(R.id.title).setText(R.string.pronunciation_settings)
        popupView.findViewById<ImageButton>(R.id.back_bt).visibility = View.VISIBLE
        popupView.findViewById<NestedScrollView>(R.id.pronunciation_settings_view).visibility =
            View.VISIBLE

        // 设置源语言发音标题
        popupView.findViewById<TextView>(R.id.lang1_pron_title).text =
            popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_name + activity.getString(
                R.string.accent
            )
        popupView.findViewById<DrawableTextView>(R.id.lang1_pron_name).text =
            popupView.findViewById<TransDirectionButton>(R.id.source).language!!.accent_name

        // 设置目标语言发音标题
        popupView.findViewById<TextView>(R.id.lang2_pron_title).text =
            popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_name + activity.getString(
                R.string.accent
            )
        popupView.findViewById<DrawableTextView>(R.id.lang2_pron_name).text =
            popupView.findViewById<TransDirectionButton>(R.id.target).language!!.accent_name

        // 读取并显示当前语速设置
        val languageManager = LanguageManager.getInstance()
        // Any stored speed other than slow or fast highlights the medium option.
        when (languageManager.speed) {
            "slow" -> {
                selectSpeedOption(popupView.findViewById(R.id.speech_speed_slow), R.string.speed_slow)
            }
            "fast" -> {
                selectSpeedOption(popupView.findViewById(R.id.speech_speed_fast), R.string.speed_fast)
            }
            else -> { // "default" 或其他值
                selectSpeedOption(popupView.findViewById(R.id.speech_speed_medium), R.string.speed_medium)
            }
        }

        // 设置语速选项点击监听
        popupView.findViewById<DrawableTextView>(R.id.speech_speed_name).setOnClickListener {
            toggleSpeedGroup(it)
        }
        popupView.findViewById<TextView>(R.id.speech_speed_slow).setOnClickListener {
            onSpeedSlowClick(it)
        }
        popupView.findViewById<TextView>(R.id.speech_speed_fast).setOnClickListener {
            onSpeedFastClick(it)
        }
        popupView.findViewById<TextView>(R.id.speech_speed_medium).setOnClickListener {
            onSpeedMediumClick(it)
        }

        // 设置发音列表
        popupView.findViewById<RecyclerView>(R.id.lang1_pron_recycler).layoutManager =
            LinearLayoutManager(activity)
        popupView.findViewById<RecyclerView>(R.id.lang2_pron_recycler).layoutManager =
            LinearLayoutManager(activity)

        popupView.findViewById<RecyclerView>(R.id.lang1_pron_recycler).adapter =
            sourceAccentAdapter
        // Accent options come from the supportingLanguages entry whose code matches the source
        // button; if no entry matches, setLanguage is not called for this adapter.
        for (lang in LanguageManager.getInstance().supportingLanguages) {
            if (TextUtils.equals(
                    popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code,
                    lang.language_code
                )
            ) {
                sourceAccentAdapter.setLanguage(
                    popupView.findViewById<TransDirectionButton>(R.id.source).language,
                    lang.accent
                )
                break
            }
        }

        popupView.findViewById<RecyclerView>(R.id.lang2_pron_recycler).adapter =
            targetAccentAdapter
        // Same lookup for the target button, feeding the target accent adapter.
        for (lang in LanguageManager.getInstance().supportingLanguages) {
            if (TextUtils.equals(
                    popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code,
                    lang.language_code
                )
            ) {
                targetAccentAdapter.setLanguage(
                    popupView.findViewById<TransDirectionButton>(R.id.target).language,
                    lang.accent
                )
                break
            }
        }

        // Tapping an accent label opens or closes that language's accent list.
        popupView.findViewById<DrawableTextView>(R.id.lang1_pron_name).setOnClickListener {
            toggleSourceAccentList(it)
        }
        popupView.findViewById<DrawableTextView>(R.id.lang2_pron_name).setOnClickListener {
            toggleTargetAccentList(it)
        }
    }

    /**
     * 选择语速选项
     */
    private fun selectSpeedOption(view: TextView, speedNameRes: Int) {
        // 恢复之前选中项的样式
        if (TextUtils.equals(activity.getString(R.string.dark_mode_judge), "1")) {
            // The previous option is reset to the plain color for the current theme, picked by
            // whether dark_mode_judge reads "1"; on the first call selectedSpeedView is null and
            // the reset is skipped.
            selectedSpeedView?.setTextColor(Color.parseColor("#9B9E9C"))
        } else {
            selectedSpeedView?.setTextColor(Color.parseColor("#666666"))
        }
        selectedSpeedView?.background = null

        // 设置新选中项的样式
        selectedSpeedView = view
        // The speed header shows the chosen option's name; onConfirmClick later maps
        // selectedSpeedView to a stored value by view identity.
        popupView.findViewById<DrawableTextView>(R.id.speech_speed_name).setText(speedNameRes)
        view.setTextColor(Color.parseColor("#00BD58"))
        view.setBackgroundResource(R.drawable.light_green_bt_r5)
    }

    /**
     * The speed group and the two accent lists behave as an accordion: opening one closes the
     * other two, and each arrow points up only while its own section is open.
     */
    private fun toggleSpeedGroup(view: View) {
        Tracker.onClick(view)
        popupView.findViewById<RecyclerView>(R.id.lang1_pron_recycler).visibility = View.GONE
        popupView.findViewById<DrawableTextView>(R.id.lang1_pron_name)
            .setRightDrawable(R.drawable.down_arrow_gray)
        popupView.findViewById<RecyclerView>(R.id.lang2_pron_recycler).visibility = View.GONE
        popupView.findViewById<DrawableTextView>(R.id.lang2_pron_name)
            .setRightDrawable(R.drawable.down_arrow_gray)
        if (popupView.findViewById<Group>(R.id.speech_speed_group).visibility == View.VISIBLE) {
            popupView.findViewById<Group>(R.id.speech_speed_group).visibility = View.GONE
            popupView.findViewById<DrawableTextView>(R.id.speech_speed_name)
                .setRightDrawable(R.drawable.down_arrow_gray)
        } else {
            popupView.findViewById<Group>(R.id.speech_speed_group).visibility = View.VISIBLE
            popupView.findViewById<DrawableTextView>(R.id.speech_speed_name)
                .setRightDrawable(R.drawable.up_arrow_gray)
        }
    }

    private fun onSpeedSlowClick(view: View) {
        Tracker.onClick(view)
        selectSpeedOption(popupView.findViewById(R.id.speech_speed_slow), R.string.speed_slow)
    }

    private fun onSpeedFastClick(view: View) {
        Tracker.onClick(view)
        selectSpeedOption(popupView.findViewById(R.id.speech_speed_fast), R.string.speed_fast)
    }

    private fun onSpeedMediumClick(view: View) {
        Tracker.onClick(view)
        selectSpeedOption(popupView.findViewById(R.id.speech_speed_medium), R.string.speed_medium)
    }

    /**
     * Same accordion rule as toggleSpeedGroup, applied to the source accent list.
     */
    private fun toggleSourceAccentList(view: View) {
        Tracker.onClick(view)
        popupView.findViewById<Group>(R.id.speech_speed_group).visibility = View.GONE
        popupView.findViewById<DrawableTextView>(R.id.speech_speed_name)
            .setRightDrawable(R.drawable.down_arrow_gray)
        popupView.findViewById<RecyclerView>(R.id.lang2_pron_recycler).visibility = View.GONE
        popupView.findViewById<DrawableTextView>(R.id.lang2_pron_name)
            .setRightDrawable(R.drawable.down_arrow_gray)
        if (popupView.findViewById<RecyclerView>(R.id.lang1_pron_recycler).visibility == View.VISIBLE) {
            popupView.findViewById<DrawableTextView>(R.id.lang1_pron_name)
                .setRightDrawable(R.drawable.down_arrow_gray)
            popupView.findViewById<RecyclerView>(R.id.lang1_pron_recycler).visibility = View.GONE
        } else {
            popupView.findViewById<DrawableTextView>(R.id.lang1_pron_name)
                .setRightDrawable(R.drawable.up_arrow_gray)
            popupView.findViewById<RecyclerView>(R.id.lang1_pron_recycler).visibility = View.VISIBLE
        }
    }

    /**
     * Same accordion rule, applied to the target accent list.
     */
    private fun toggleTargetAccentList(view: View) {
        Tracker.onClick(view)
        popupView.findViewById<Group>(R.id.speech_speed_group).visibility = View.GONE
        popupView.findViewById<DrawableTextView>(R.id.speech_speed_name)
            .setRightDrawable(R.drawable.down_arrow_gray)
        popupView.findViewById<RecyclerView>(R.id.lang1_pron_recycler).visibility = View.GONE
        popupView.findViewById<DrawableTextView>(R.id.lang1_pron_name)
            .setRightDrawable(R.drawable.down_arrow_gray)
        if (popupView.findViewById<RecyclerView>(R.id.lang2_pron_recycler).visibility == View.VISIBLE) {
            popupView.findViewById<DrawableTextView>(R.id.lang2_pron_name)
                .setRightDrawable(R.drawable.down_arrow_gray)
            popupView.findViewById<RecyclerView>(R.id.lang2_pron_recycler).visibility = View.GONE
        } else {
            popupView.findViewById<DrawableTextView>(R.id.lang2_pron_name)
                .setRightDrawable(R.drawable.up_arrow_gray)
            popupView.findViewById<RecyclerView>(R.id.lang2_pron_recycler).visibility = View.VISIBLE
        }
    }

    /**
     * Confirm has two roles. On the pronunciation page it returns to the language page, copies
     * each accent adapter's name and value onto that button's language and persists the speed,
     * leaving the popup open. On the language page it hands both languages to the listener and
     * dismisses.
     */
    private fun onConfirmClick(view: View) {
        Tracker.onClick(view)
        try {
            if (popupView.findViewById<NestedScrollView>(R.id.pronunciation_settings_view).visibility == View.VISIBLE) {
                showLanguageList()

                // 保存发音设置
                popupView.findViewById<TransDirectionButton>(R.id.source).language!!.accent_name =
                    sourceAccentAdapter.accentName
                popupView.findViewById<TransDirectionButton>(R.id.source).language!!.accent_value =
                    sourceAccentAdapter.accentValue
                popupView.findViewById<TransDirectionButton>(R.id.target).language!!.accent_name =
                    targetAccentAdapter.accentName
                popupView.findViewById<TransDirectionButton>(R.id.target).language!!.accent_value =
                    targetAccentAdapter.accentValue

                // 保存语速设置到SharedPreferences
                val editor = SdkUtil.getDefaultSharedPreference(activity).edit()
                // Matched by view identity: medium stores tts_speed 75 with speed default, fast
                // stores 130 with fast, and anything else, the slow view or a null selection,
                // stores 35 with slow.
                when (selectedSpeedView) {
                    popupView.findViewById<View>(R.id.speech_speed_medium) -> {
                        editor.putString("tts_speed", "75")
                        LanguageManager.getInstance().speed = "default"
                    }
                    popupView.findViewById<View>(R.id.speech_speed_fast) -> {
                        editor.putString("tts_speed", "130")
                        LanguageManager.getInstance().speed = "fast"
                    }
                    else -> {
                        editor.putString("tts_speed", "35")
                        LanguageManager.getInstance().speed = "slow"
                    }
                }
                // commit writes synchronously on the calling thread, and its boolean result is not
                // checked.
                editor.commit()
            } else {
                // 完成选择，回调监听器
                listener.onLanguagesSelected(
                    popupView.findViewById<TransDirectionButton>(R.id.source).language!!,
                    popupView.findViewById<TransDirectionButton>(R.id.target).language!!
                )
                // Dismiss follows the callback, so the listener runs while the popup is still
                // showing; an exception thrown by the callback is caught and skips the dismiss.
                popupWindow.dismiss()
            }
        } catch (e: Exception) {
            // 忽略异常
        }
    }

    /**
     * Reachable only while bg_view is visible, which init prevents in mode 3.
     */
    private fun onOutsideClick(view: View) {
        Tracker.onClick(view)
        popupWindow.dismiss()
    }

    private fun onPronunciationSettingsClick(view: View) {
        Tracker.onClick(view)
        // A failure while building the page, such as a null button language, is swallowed after
        // the title and visibility changes have already run, so the page may be left partly set
        // up.
        try {
            showPronunciationSettings()
        } catch (e: Exception) {
            // 忽略异常
        }
    }

    /**
     * Back first leaves the pronunciation page; only a press on the language page dismisses.
     */
    private fun onBackClick(view: View) {
        Tracker.onClick(view)
        if (popupView.findViewById<NestedScrollView>(R.id.pronunciation_settings_view).visibility == View.VISIBLE) {
            showLanguageList()
        } else {
            popupWindow.dismiss()
        }
    }

    /**
     * Works like onBackClick, but on the language page it dismisses only while back_bt is visible,
     * so in mode 0 or after showLanguageList a title tap there does nothing.
     */
    private fun onTitleClick(view: View) {
        Tracker.onClick(view)
        if (popupView.findViewById<NestedScrollView>(R.id.pronunciation_settings_view).visibility == View.VISIBLE) {
            showLanguageList()
        } else if (popupView.findViewById<ImageButton>(R.id.back_bt).visibility == View.VISIBLE) {
            popupWindow.dismiss()
        }
    }

    /**
     * 源语言按钮点击处理 - 切换编辑模式
     */
    private fun onSourceButtonClick(view: View) {
        Tracker.onClick(view)
        // Acts only while the target is active, so tapping the already-active source does nothing;
        // otherwise both lists are re-marked with the source code, and in mode 3 their contents
        // are reloaded first.
        if (popupView.findViewById<TransDirectionButton>(R.id.target).isEnablingSelected()) {
            popupView.findViewById<TransDirectionButton>(R.id.target).applyState(false)
            popupView.findViewById<TransDirectionButton>(R.id.source).applyState(true)

            if (mode == 3) {
                allLanguageAdapter.updateData(
                    popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code,
                    LanguageManager.getInstance().supportingLanguageList
                )
                recentLanguageAdapter.updateData(
                    popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code,
                    LanguageManager.getInstance().webLanguageOptions
                )
            } else {
                allLanguageAdapter.setSelectedCode(popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code)
                recentLanguageAdapter.setSelectedCode(popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code)
            }
            allLanguageAdapter.refresh()
            recentLanguageAdapter.refresh()
        }
    }

    /**
     * 目标语言按钮点击处理 - 切换编辑模式
     */
    private fun onTargetButtonClick(view: View) {
        Tracker.onClick(view)
        // Mirror of onSourceButtonClick: acts only while the source is active and switches the
        // lists to the target side's data and code.
        if (popupView.findViewById<TransDirectionButton>(R.id.source).isEnablingSelected()) {
            popupView.findViewById<TransDirectionButton>(R.id.target).applyState(true)
            popupView.findViewById<TransDirectionButton>(R.id.source).applyState(false)

            if (mode == 3) {
                allLanguageAdapter.updateData(
                    popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code,
                    LanguageManager.getInstance().supportingLanguages
                )
                recentLanguageAdapter.updateData(
                    popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code,
                    LanguageManager.getInstance().webRecentLanguages
                )
            } else {
                allLanguageAdapter.setSelectedCode(popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code)
                recentLanguageAdapter.setSelectedCode(popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code)
            }
            allLanguageAdapter.refresh()
            recentLanguageAdapter.refresh()
        }
    }

    /**
     * 方向切换按钮点击处理
     */
    private fun onDirectionChangeClick(view: View) {
        // In mode 3 a source of auto may not move into the target slot, so a long toast is shown
        // and nothing changes. Otherwise the languages swap and both lists mark the active
        // button's new code. Example: source en active, target fr; after the swap the source holds
        // fr, so fr is marked.
        Tracker.onClick(view)
        // 模式3下源语言为auto时不能交换方向
        if (mode == 3 && TextUtils.equals(
                "auto",
                popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code
            )
        ) {
            ToastUtils.showLongToast(activity, "目标语言不能设置为自动")
        } else {
            swapLanguageButtons()
            val selectedCode = if (popupView.findViewById<TransDirectionButton>(R.id.source).isEnablingSelected()) {
                popupView.findViewById<TransDirectionButton>(R.id.source).language!!.language_code
            } else {
                popupView.findViewById<TransDirectionButton>(R.id.target).language!!.language_code
            }
            // Needs a non-null code on the active language; unlike the show and confirm paths,
            // this handler has no catch around it.
            allLanguageAdapter.setSelectedCode(selectedCode!!)
            allLanguageAdapter.refresh()
            recentLanguageAdapter.setSelectedCode(selectedCode)
            recentLanguageAdapter.refresh()
        }
    }
}
