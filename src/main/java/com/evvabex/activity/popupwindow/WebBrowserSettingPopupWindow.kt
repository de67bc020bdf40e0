/*
 * Shows a bottom-anchored settings sheet for the in-app browser that reads stored browser
 * preferences into fields, renders them as row labels, and writes each change back to the same
 * preference keys. In initView, the views are bound first, then the preferences are loaded, the
 * click handlers are wired and the labels are drawn; onShown reloads and redraws. Tapping a row
 * opens a WebSettingOptionPopupWindow, and its selection callback updates the field, refreshes the
 * label, saves the choice and notifies the Listener. The no-translate button opens a separate add
 * window and turns itself off once the current page's address is saved.
 */
package com.evvabex.activity.popupwindow

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.FragmentActivity
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.WebNoTransActivity
import com.evvabex.activity.model.WebNoTrans
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.view.DrawableTextView
import org.json.JSONObject

/**
 * url and pageTitle describe the current page; canAddNoTrans gates the add-no-translate button and
 * is set to false once this page's entry is confirmed, so a second tap does nothing.
 */
class WebBrowserSettingPopupWindow(
    context: Context,
    private val url: String?,
    private var pageTitle: String?,
    private var canAddNoTrans: Boolean,
    private val listener: Listener,
) : BasePopupWindow(context, R.layout.popup_web_browser_setting) {

    /**
     * Each string callback receives the option key that was just stored, such as "bottom" or
     * "zh2en", rather than its display text.
     */
    interface Listener {
        fun onAddressBarPosChanged(value: String)
        fun onRightButtonChanged(value: String)
        fun onCnTransChanged(value: String)
        fun onOpenHistoryChanged(value: String)
        fun onAutoReadingModeChanged(enabled: Boolean)
        fun onNoTransAdded()
    }

    /**
     * getGravity returns this, so the sheet is placed at the bottom of the screen.
     */
    private val popupGravity = Gravity.BOTTOM

    private lateinit var btnClose: ImageView
    private lateinit var addressBarPosRow: LinearLayout
    private lateinit var addressBarPosValue: TextView
    private lateinit var rightButtonRow: LinearLayout
    private lateinit var rightButtonValue: TextView
    private lateinit var openHistoryRow: LinearLayout
    private lateinit var openHistoryValue: TextView
    private lateinit var cnTransRow: LinearLayout
    private lateinit var cnTransValue: TextView
    private lateinit var autoReadingModeRow: LinearLayout
    private lateinit var autoReadingModeSwitch: AppCompatCheckBox
    private lateinit var addNoTransBtn: LinearLayout
    private lateinit var addNoTransTv: DrawableTextView
    private lateinit var editNoTransBtn: LinearLayout

    /**
     * These fields mirror the stored preferences; the initial values are only placeholders until
     * loadPreferences overwrites them.
     */
    private var addressBarPos = "top"
    private var rightButton = "refresh"
    private var openHistoryTurnTo = "last_visit"
    private var cnTrans = ""
    private var autoReadingMode = false

    /**
     * Holds only the most recently opened option popup, so onDismiss can close it together with
     * this sheet.
     */
    private var optionPopup: WebSettingOptionPopupWindow? = null

    override fun getGravity(): Int = popupGravity

    /**
     * bindViews must run first: every later step touches lateinit views, and reading one before it
     * is assigned throws UninitializedPropertyAccessException.
     */
    override fun initView(contentView: View) {
        bindViews(contentView)
        loadPreferences()
        setupClickListeners()
        refreshAllValues()
    }

    /**
     * Closes any open option popup so it does not stay on screen after the sheet that opened it
     * has gone.
     */
    override fun onDismiss() {
        optionPopup?.dismiss()
        optionPopup = null
        AgentLogger.logInfo("WebBrowserSettingPopupWindow: onDismiss")
    }

    /**
     * Reloading here makes the labels show the values stored at each showing, not the ones read
     * when the view was first built.
     */
    override fun onShown() {
        loadPreferences()
        refreshAllValues()
    }

    private fun bindViews(view: View) {
        btnClose = view.findViewById(R.id.web_browser_setting_close)
        addressBarPosRow = view.findViewById(R.id.address_bar_pos_row)
        addressBarPosValue = view.findViewById(R.id.address_bar_pos_value)
        rightButtonRow = view.findViewById(R.id.right_button_row)
        rightButtonValue = view.findViewById(R.id.right_button_value)
        openHistoryRow = view.findViewById(R.id.open_history_row)
        openHistoryValue = view.findViewById(R.id.open_history_value)
        cnTransRow = view.findViewById(R.id.cn_trans_row)
        cnTransValue = view.findViewById(R.id.cn_trans_value)
        autoReadingModeRow = view.findViewById(R.id.auto_reading_mode_row)
        autoReadingModeSwitch = view.findViewById(R.id.auto_reading_mode_switch)
        addNoTransBtn = view.findViewById(R.id.add_no_trans_bt)
        addNoTransTv = view.findViewById(R.id.add_no_trans_tv)
        editNoTransBtn = view.findViewById(R.id.edit_no_trans_url)
    }

    /**
     * Each read falls back to the default that the matching option list and text mapping treat as
     * the first choice; the stored values are read as strings.
     */
    private fun loadPreferences() {
        addressBarPos = PreferenceHelper.get(context, "browser_address_bar_position", "top")
        rightButton = PreferenceHelper.get(context, "browser_address_bar_right_button", "refresh")
        openHistoryTurnTo =
            PreferenceHelper.get(context, "browser_open_history_from_last", "last_visit")
        cnTrans = PreferenceHelper.get(context, "web_trans_zh", "")
        // Goes through the companion helper so the boolean is read the same way here as by callers
        // outside this window.
        autoReadingMode = isAutoReadingMode(context)
    }

    /**
     * Restyles the add button and its text to mark the page as already added; nothing in this
     * class changes them back.
     */
    private fun applyNoTransAddedStyle(btn: LinearLayout, tv: DrawableTextView) {
        btn.setBackgroundResource(R.drawable.web_no_trans_but)
        tv.setTextColor(context.getColor(R.color.web_style_edit_cancel))
    }

    private fun setupClickListeners() {
        btnClose.setOnClickListener {
            Tracker.onClick(it)
            dismiss()
        }

        addressBarPosRow.setOnClickListener {
            Tracker.onClick(it)
            showAddressBarOptions(it)
        }

        rightButtonRow.setOnClickListener {
            Tracker.onClick(it)
            showRightButtonOptions(it)
        }

        openHistoryRow.setOnClickListener {
            Tracker.onClick(it)
            showOpenHistoryOptions(it)
        }

        cnTransRow.setOnClickListener {
            Tracker.onClick(it)
            showCnTransOptions(it)
        }

        autoReadingModeRow.setOnClickListener {
            Tracker.onClick(it)
            toggleAutoReadingMode()
        }

        setupNoTransClickListeners()
    }

    /**
     * The add handler does nothing when canAddNoTrans is false, and it logs and returns when the
     * context is not a FragmentActivity or the url is null or empty.
     */
    private fun setupNoTransClickListeners() {
        addNoTransBtn.setOnClickListener {
            Tracker.onClick(it)
            if (!canAddNoTrans) return@setOnClickListener
            val activity = context as? FragmentActivity ?: run {
                AgentLogger.logInfo("WebBrowserSettingPopupWindow: add no trans skipped, activity/url invalid")
                return@setOnClickListener
            }
            if (url.isNullOrEmpty()) {
                AgentLogger.logInfo("WebBrowserSettingPopupWindow: add no trans skipped, activity/url invalid")
                return@setOnClickListener
            }
            val addNoTransWindow = WebAddNoTransWindow.newInstance(
                activity,
                object : WebAddNoTransWindow.OnUrlAddedListener {
                    override fun onUrlAdded(webNoTrans: WebNoTrans) {
                        try {
                            val temUrl = url.replace("http://", "").replace("https://", "").lowercase()
                            val temUrlChunk = url.split(".")
                            val processedUrl =
                                if (temUrlChunk.size > 2) temUrlChunk[1] else temUrlChunk[0]
                            // Mark the page as added when the saved entry matches its address
                            if (TextUtils.equals(temUrl, webNoTrans.url) || TextUtils.equals(
                                    webNoTrans.url,
                                    processedUrl,
                                )
                            ) {
                                // These run only when the saved entry equals one of the two forms;
                                // setting canAddNoTrans to false afterwards blocks repeat adds for
                                // this page.
                                applyNoTransAddedStyle(addNoTransBtn, addNoTransTv)
                                addNoTransTv.setText(R.string.url_is_added)
                                listener.onNoTransAdded()
                                canAddNoTrans = false
                            }
                        } catch (e: Exception) {
                            // Any exception while matching is logged and swallowed, so the add
                            // window's callback never throws back into its caller.
                            AgentLogger.logInfo("WebBrowserSettingPopupWindow: add no trans error: ${e.message}")
                        }
                    }
                },
            )
            // Passes the activity's support fragment manager and uses the url as the second
            // argument.
            addNoTransWindow.show(activity.supportFragmentManager, url)
        }

        // Opens the screen that manages the no-translate list and closes this sheet.
        editNoTransBtn.setOnClickListener {
            Tracker.onClick(it)
            context.startActivity(Intent(context, WebNoTransActivity::class.java))
            dismiss()
        }
    }

    /**
     * Reloads preferences first so the option popup is created with the stored value as its
     * current choice, even if another screen changed it.
     */
    private fun showAddressBarOptions(anchor: View) {
        loadPreferences()
        updateAddressBarPosText()
        val options = listOf(
            WebSettingOptionPopupWindow.OptionItem(
                "top",
                context.getString(R.string.browser_address_bar_top),
            ),
            WebSettingOptionPopupWindow.OptionItem(
                "bottom",
                context.getString(R.string.browser_address_bar_bottom),
            ),
        )
        optionPopup = WebSettingOptionPopupWindow(
            context,
            options,
            addressBarPos,
        ) { item ->
            val selectedValue = item?.key ?: "top"
            // A null item falls back to "top". The field is set before the label refresh because
            // updateAddressBarPosText reads the field rather than the item.
            addressBarPos = selectedValue
            val json = JSONObject()
            try {
                json.put("position", selectedValue)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The event carries the chosen key under "position", e.g. {"position":"bottom"}.
            DataTrackingUtil.trackEventObject("set_address_bar_pos", json)
            updateAddressBarPosText()
            // Saved under the same key that loadPreferences reads, so the next showing and later
            // reads see this choice.
            PreferenceHelper.put(context, "browser_address_bar_position", selectedValue)
            listener.onAddressBarPosChanged(selectedValue)
        }
        optionPopup?.showNearAnchor(anchor)
    }

    /**
     * Each of the four right-button choices carries an icon as well as a label. Its key is what
     * gets stored and passed to onRightButtonChanged.
     */
    private fun showRightButtonOptions(anchor: View) {
        loadPreferences()
        updateRightButtonText()
        val options = listOf(
            WebSettingOptionPopupWindow.OptionItem(
                "refresh",
                context.getString(R.string.browser_right_button_refresh),
                R.drawable.icon_browser_refresh,
            ),
            WebSettingOptionPopupWindow.OptionItem(
                "browser_tags",
                context.getString(R.string.browser_right_button_all_tabs),
                R.drawable.icon_browser_all_tabs,
            ),
            WebSettingOptionPopupWindow.OptionItem(
                "history_and_favorite",
                context.getString(R.string.browser_right_button_history),
                R.drawable.icon_browser_history,
            ),
            WebSettingOptionPopupWindow.OptionItem(
                "create_translation_style",
                context.getString(R.string.browser_right_button_adjust_trans),
                R.drawable.icon_browser_adjust_trans,
            ),
        )
        optionPopup = WebSettingOptionPopupWindow(
            context,
            options,
            rightButton,
        ) { item ->
            val selectedValue = item?.key ?: "refresh"
            // A null item falls back to "refresh"; as with the other rows, the field must change
            // before updateRightButtonText reads it.
            rightButton = selectedValue
            updateRightButtonText()
            val json = JSONObject()
            try {
                json.put("custom_func", selectedValue)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DataTrackingUtil.trackEventObject("custom_address_bar_rbtn", json)
            PreferenceHelper.put(context, "browser_address_bar_right_button", selectedValue)
            listener.onRightButtonChanged(selectedValue)
        }
        optionPopup?.showNearAnchor(anchor)
    }

    private fun showOpenHistoryOptions(anchor: View) {
        loadPreferences()
        updateOpenHistoryText()
        val options = listOf(
            WebSettingOptionPopupWindow.OptionItem(
                "last_visit",
                context.getString(R.string.browser_open_from_last),
            ),
            WebSettingOptionPopupWindow.OptionItem(
                "page_head",
                context.getString(R.string.browser_open_from_start),
            ),
        )
        // "last_visit" and "page_head" are the only keys offered, and loadPreferences uses
        // "last_visit" as the default.
        optionPopup = WebSettingOptionPopupWindow(
            context,
            options,
            openHistoryTurnTo,
        ) { item ->
            val selectedValue = item?.key ?: "last_visit"
            openHistoryTurnTo = selectedValue
            val json = JSONObject()
            try {
                json.put("turn_to", selectedValue)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DataTrackingUtil.trackEventObject("open_history_page_default", json)
            updateOpenHistoryText()
            PreferenceHelper.put(context, "browser_open_history_from_last", selectedValue)
            listener.onOpenHistoryChanged(selectedValue)
        }
        optionPopup?.showNearAnchor(anchor)
    }

    private fun showCnTransOptions(anchor: View) {
        loadPreferences()
        updateCnTransText()
        val options = listOf(
            WebSettingOptionPopupWindow.OptionItem(
                "",
                context.getString(R.string.browser_cn_trans_no),
            ),
            WebSettingOptionPopupWindow.OptionItem(
                "zh2en",
                context.getString(R.string.browser_cn_trans_auto),
            ),
        )
        // The empty key stands for no translation and "zh2en" for automatic translation; the empty
        // string is both the stored default and the fallback for a null item.
        optionPopup = WebSettingOptionPopupWindow(
            context,
            options,
            cnTrans,
        ) { item ->
            val selectedValue = item?.key ?: ""
            // Unlike the other rows, this choice sends no tracking event; it only updates the
            // label, the preference and the listener.
            cnTrans = selectedValue
            updateCnTransText()
            PreferenceHelper.put(context, "web_trans_zh", selectedValue)
            listener.onCnTransChanged(selectedValue)
        }
        optionPopup?.showNearAnchor(anchor)
    }

    /**
     * Called from the row's click handler, so tapping anywhere on the row flips the value. The
     * checkbox is then set to match instead of being read.
     */
    private fun toggleAutoReadingMode() {
        autoReadingMode = !autoReadingMode
        updateAutoReadingSwitch()
        // Stored as a Boolean, unlike the string-valued settings; isAutoReadingMode reads it back
        // with a Boolean default.
        PreferenceHelper.put(context, "browser_auto_reading_mode", autoReadingMode)
        AgentLogger.logInfo("WebBrowserSettingPopupWindow: auto reading mode -> $autoReadingMode")
        val json = JSONObject()
        try {
            json.put("enabled", autoReadingMode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        DataTrackingUtil.trackEventObject("set_auto_reading_mode", json)
        listener.onAutoReadingModeChanged(autoReadingMode)
    }

    /**
     * A stored value outside the known keys shows the first option's label, e.g. "left" shows the
     * top label, while the field and stored value stay "left".
     */
    private fun updateAddressBarPosText() {
        addressBarPosValue.text = when (addressBarPos) {
            "top" -> context.getString(R.string.browser_address_bar_top)
            "bottom" -> context.getString(R.string.browser_address_bar_bottom)
            else -> context.getString(R.string.browser_address_bar_top)
        }
    }

    /**
     * Unknown keys show the refresh label, matching the default that loadPreferences supplies.
     */
    private fun updateRightButtonText() {
        rightButtonValue.text = when (rightButton) {
            "refresh" -> context.getString(R.string.browser_right_button_refresh)
            "browser_tags" -> context.getString(R.string.browser_right_button_all_tabs)
            "history_and_favorite" -> context.getString(R.string.browser_right_button_history)
            "create_translation_style" -> context.getString(R.string.browser_right_button_adjust_trans)
            else -> context.getString(R.string.browser_right_button_refresh)
        }
    }

    private fun updateOpenHistoryText() {
        openHistoryValue.text = when (openHistoryTurnTo) {
            "last_visit" -> context.getString(R.string.browser_open_from_last)
            "page_head" -> context.getString(R.string.browser_open_from_start)
            else -> context.getString(R.string.browser_open_from_last)
        }
    }

    /**
     * Any value other than "zh2en", including the empty default, shows the no-translation label.
     */
    private fun updateCnTransText() {
        cnTransValue.text = when (cnTrans) {
            "" -> context.getString(R.string.browser_cn_trans_no)
            "zh2en" -> context.getString(R.string.browser_cn_trans_auto)
            else -> context.getString(R.string.browser_cn_trans_no)
        }
    }

    private fun updateAutoReadingSwitch() {
        autoReadingModeSwitch.isChecked = autoReadingMode
    }

    /**
     * Each update reads only its own field, so the order of these calls does not matter;
     * loadPreferences must have run before this.
     */
    private fun refreshAllValues() {
        updateAddressBarPosText()
        updateRightButtonText()
        updateOpenHistoryText()
        updateCnTransText()
        updateAutoReadingSwitch()
    }

    companion object {
        /**
         * Uses the application context, and the safe cast turns any non-Boolean result from
         * PreferenceHelper.get into false, so callers always get a plain Boolean.
         */
        fun isAutoReadingMode(context: Context): Boolean {
            return PreferenceHelper.get(
                context.applicationContext,
                "browser_auto_reading_mode",
                false,
            ) as? Boolean ?: false
        }
    }
}
