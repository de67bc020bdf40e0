/*
 * A settings popup, anchored to the bottom of the screen, controls how translated web text is
 * displayed: zoom, text style, text colour, text background and automatic background. When it is
 * created, it loads the saved values into private fields, sets up the seek bar and value rows from
 * those fields, and then reacts to input. Each user change follows one path: update the field,
 * redraw the matching row, write the value through PreferenceHelper, then tell
 * DisplaySettingListener. The option rows open a WebSettingOptionPopupWindow kept in activePicker
 * so this popup's dismissal can close it, and a colour of 0 stands for the default or off state.
 */
package com.evvabex.activity.popupwindow

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ResourceUtils
import com.evvabex.activity.view.webtranslate.TranslateWebView

class WebDisplaySettingPopupWindow(
    context: Context,
    private val listener: DisplaySettingListener
) : BasePopupWindow(context, R.layout.popup_web_display_setting) {

    /**
     * Callbacks arrive only after the new value is already in the field and in preferences, so an
     * implementer reading preferences inside a callback sees the new value. Each colour callback
     * passes a resolved colour int, or 0 when default or off was chosen.
     */
    interface DisplaySettingListener {
        fun onFontSizeChanged(zoomPercent: Int)
        fun onTextStyleChanged(style: String)
        fun onTextColorChanged(color: Int)
        fun onTextBgChanged(color: Int)
        fun onAutoTextBgChanged(color: Int)
    }

    /**
     * Zoom percent at seek bar progress 0; each step adds 5, so the 16-step bar covers 80 to 160.
     */
    private val BASE_ZOOM_PERCENT = 80

    private lateinit var btnClose: ImageView
    private lateinit var seekBarFontSize: AppCompatSeekBar
    private lateinit var textStyleRow: LinearLayout
    private lateinit var textStyleValue: TextView
    private lateinit var textColorRow: LinearLayout
    private lateinit var textColorValue: TextView
    private lateinit var textColorPreview: View
    private lateinit var textBgRow: LinearLayout
    private lateinit var textBgValue: TextView
    private lateinit var textBgPreview: View
    private lateinit var autoTextBgRow: LinearLayout
    private lateinit var autoBgValue: TextView
    private lateinit var autoBgPreview: View
    private lateinit var fontSizeZoomPercentText: TextView
    /**
     * Holds only the most recently opened option picker; each show method overwrites it.
     */
    private var activePicker: WebSettingOptionPopupWindow? = null

    /**
     * These fields mirror the saved preferences once loadSettings has run. The defaults here apply
     * only until initView is called.
     */
    private var zoomPercent = 100
    private var textStyle = "default"
    /**
     * For textColor, textBg and autoTextBg, 0 means default or off; any other value is compared
     * against resolved colour resources to find its option key and label.
     */
    private var textColor = 0
    private var textBg = 0
    private var autoTextBg = 0

    companion object {
        const val DEFAULT_SPAN = 8
    }

    override fun getGravity(): Int = Gravity.BOTTOM

    /**
     * Views must be bound before bindListeners and the refresh calls use them. Settings must be
     * loaded before bindListeners reads zoomPercent to position the seek bar.
     */
    override fun initView(contentView: View) {
        bindViews(contentView)
        loadSettings()
        bindListeners()
        refreshAllViews()
    }

    /**
     * Closes any open option picker along with this popup and clears the reference, then logs the
     * final zoom percent.
     */
    override fun onDismiss() {
        activePicker?.dismiss()
        activePicker = null
        AgentLogger.logMessage(
            "WebDisplaySettingPopupWindow: onDismiss",
            mapOf("webTextZoomPercent" to zoomPercent)
        )
    }

    private fun bindViews(contentView: View) {
        btnClose = contentView.findViewById(R.id.btn_close)
        seekBarFontSize = contentView.findViewById(R.id.seek_bar_font_size)
        textStyleRow = contentView.findViewById(R.id.text_style_row)
        textStyleValue = contentView.findViewById(R.id.text_style_value)
        textColorRow = contentView.findViewById(R.id.text_color_row)
        textColorValue = contentView.findViewById(R.id.text_color_value)
        textColorPreview = contentView.findViewById(R.id.text_color_preview)
        textBgRow = contentView.findViewById(R.id.text_bg_row)
        textBgValue = contentView.findViewById(R.id.text_bg_value)
        textBgPreview = contentView.findViewById(R.id.text_bg_preview)
        autoTextBgRow = contentView.findViewById(R.id.auto_text_bg_row)
        autoBgValue = contentView.findViewById(R.id.auto_bg_value)
        autoBgPreview = contentView.findViewById(R.id.auto_bg_preview)
        fontSizeZoomPercentText = contentView.findViewById(R.id.font_size_zoom_percent_text)
    }

    /**
     * Zoom comes from TranslateWebView's saved value, but the seek bar writes it back under its
     * own key in bindListeners. The other four settings use the web_* keys that the pickers also
     * write.
     */
    private fun loadSettings() {
        zoomPercent = TranslateWebView.getSavedTextZoom(context)
        textStyle = PreferenceHelper.get(context, "web_text_style", "default")
        textColor = PreferenceHelper.get(context, "web_text_color", 0)
        textBg = PreferenceHelper.get(context, "web_text_bg", 0)
        // When nothing has been saved, the automatic background defaults to the first background
        // colour rather than to 0, so it starts switched on.
        autoTextBg = PreferenceHelper.get(
            context,
            "web_auto_text_bg",
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg1)
        )
    }

    private fun bindListeners() {
        btnClose.setOnClickListener {
            Tracker.onClick(it)
            dismiss()
        }

        // 使用16格，每格5%
        seekBarFontSize.max = 16
        // 将当前缩放百分比映射到SeekBar进度：80% -> 0, 85% -> 1, ..., 160% -> 16
        seekBarFontSize.progress = (zoomPercent - BASE_ZOOM_PERCENT) / 5
        // The label shows the loaded zoomPercent, not the snapped step. For example, a saved 102
        // gives (102-80)/5 = 4 by integer division, so the bar sits at 100% while the label reads
        // 102%. A value below 80 gives negative progress, which SeekBar clamps to 0.
        refreshFontSizeText()
        
        // The listener is registered only after the initial progress is set. This way, setting up
        // the bar does not persist anything or call onFontSizeChanged.
        seekBarFontSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is ignored, so any progress change (from a drag or from code) persists and
            // notifies. A drag fires once per 5% step. Once the user moves the bar, an off-grid
            // saved value is replaced, e.g. progress 5 becomes 105.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 将进度映射为缩放百分比：80 + progress * 5
                zoomPercent = BASE_ZOOM_PERCENT + progress * 5
                refreshFontSizeText()
                // Written under a different, uppercase key from the web_* style keys used by the
                // pickers.
                PreferenceHelper.put(context, "WEB_VIEW_TEXT_ZOOM", zoomPercent)
                listener.onFontSizeChanged(zoomPercent)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // Reports the end of a drag to Tracker; onStartTrackingTouch does nothing.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                Tracker.onStopTrackingTouch(seekBar)
            }
        })

        textStyleRow.setOnClickListener {
            Tracker.onClick(it)
            showTextStylePicker(it)
        }
        textColorRow.setOnClickListener {
            Tracker.onClick(it)
            showTextColorPicker(it)
        }
        textBgRow.setOnClickListener {
            Tracker.onClick(it)
            showTextBgPicker(it)
        }
        autoTextBgRow.setOnClickListener {
            Tracker.onClick(it)
            showAutoTextBgPicker(it)
        }
    }

    /**
     * The style picker has no colour resources; only the key matters. The callback turns the
     * chosen key into the stored style string.
     */
    private fun showTextStylePicker(anchor: View) {
        val items = listOf(
            WebSettingOptionPopupWindow.OptionItem("default", context.getString(R.string.translation_color_default), null, null, null),
            WebSettingOptionPopupWindow.OptionItem("marker", context.getString(R.string.Markers), R.drawable.icon_web_mark, null, null),
            WebSettingOptionPopupWindow.OptionItem("bold", context.getString(R.string.Bold), R.drawable.icon_web_bold, null, null),
            WebSettingOptionPopupWindow.OptionItem("underline", context.getString(R.string.underline), R.drawable.icon_web_underline, null, null)
        )
        // The stored value spells the marker style as "maker", while the picker item key is
        // "marker", so the key is translated before preselecting. Stored "default" passes null,
        // leaving the picker to choose its own initial state.
        val initialKey = if (textStyle == "default") null else textStyle.replace("maker", "marker")
        // A null item and the "default" item both store "default". The picker key "marker" is
        // stored as "maker", which is the spelling refreshTextStyleView matches.
        activePicker = WebSettingOptionPopupWindow(context, items, initialKey) { item ->
            val normalized = if (item == null) "default" else item.key.replace("marker", "maker")
            textStyle = normalized
            refreshTextStyleView()
            PreferenceHelper.put(context, "web_text_style", normalized)
            listener.onTextStyleChanged(normalized)
        }
        activePicker?.showNearAnchor(anchor)
    }

    /**
     * Each item's colorRes is resolved to an int when chosen, and that int is what gets stored.
     * textColorKey does the reverse lookup to preselect the current choice.
     */
    private fun showTextColorPicker(anchor: View) {
        val items = listOf(
            WebSettingOptionPopupWindow.OptionItem("default", context.getString(R.string.translation_color_default), null, null, null),
            WebSettingOptionPopupWindow.OptionItem("color1", context.getString(R.string.web_text_color1_name), R.drawable.web_text_color1, R.color.web_text_color1, null),
            WebSettingOptionPopupWindow.OptionItem("color2", context.getString(R.string.web_text_color2_name), R.drawable.web_text_color2, R.color.web_text_color2, null),
            WebSettingOptionPopupWindow.OptionItem("color3", context.getString(R.string.web_text_color3_name), R.drawable.web_text_color3, R.color.web_text_color3, null),
            WebSettingOptionPopupWindow.OptionItem("color4", context.getString(R.string.web_text_color4_name), R.drawable.web_text_color4, R.color.web_text_color4, null)
        )
        // A stored colour that matches none of the four resources yields "default" as the
        // preselected key.
        val initialKey = textColorKey(textColor)
        activePicker = WebSettingOptionPopupWindow(context, items, initialKey) { item ->
            val color = if (item == null || item.key == "default") 0 else ResourceUtils.resolveColor(context, item.colorRes ?: 0)
            textColor = color
            refreshTextColorView()
            PreferenceHelper.put(context, "web_text_color", color)
            listener.onTextColorChanged(color)
        }
        activePicker?.showNearAnchor(anchor)
    }

    /**
     * Same flow as the text colour picker, but with the background colour resources and the
     * web_text_bg key.
     */
    private fun showTextBgPicker(anchor: View) {
        val items = listOf(
            WebSettingOptionPopupWindow.OptionItem("default", context.getString(R.string.translation_color_default), null, null, null),
            WebSettingOptionPopupWindow.OptionItem("bg1", context.getString(R.string.web_text_bg1_name), R.drawable.web_text_bg1, R.color.web_text_real_bg1, null),
            WebSettingOptionPopupWindow.OptionItem("bg2", context.getString(R.string.web_text_bg2_name), R.drawable.web_text_bg2, R.color.web_text_real_bg2, null),
            WebSettingOptionPopupWindow.OptionItem("bg3", context.getString(R.string.web_text_bg3_name), R.drawable.web_text_bg3, R.color.web_text_real_bg3, null),
            WebSettingOptionPopupWindow.OptionItem("bg4", context.getString(R.string.web_text_bg4_name), R.drawable.web_text_bg4, R.color.web_text_real_bg4, null)
        )
        val initialKey = textBgKey(textBg)
        activePicker = WebSettingOptionPopupWindow(context, items, initialKey) { item ->
            val color = if (item == null || item.key == "default") 0 else ResourceUtils.resolveColor(context, item.colorRes ?: 0)
            textBg = color
            refreshTextBgView()
            PreferenceHelper.put(context, "web_text_bg", color)
            listener.onTextBgChanged(color)
        }
        activePicker?.showNearAnchor(anchor)
    }

    /**
     * The first item uses the "close" label instead of the default label, since 0 here turns the
     * automatic background off. The other items share their colours with the text background
     * picker.
     */
    private fun showAutoTextBgPicker(anchor: View) {
        val items = listOf(
            WebSettingOptionPopupWindow.OptionItem("default", context.getString(R.string.web_auto_bg_close), null, null, null),
            WebSettingOptionPopupWindow.OptionItem("bg1", context.getString(R.string.web_text_bg1_name), R.drawable.web_text_bg1, R.color.web_text_real_bg1, null),
            WebSettingOptionPopupWindow.OptionItem("bg2", context.getString(R.string.web_text_bg2_name), R.drawable.web_text_bg2, R.color.web_text_real_bg2, null),
            WebSettingOptionPopupWindow.OptionItem("bg3", context.getString(R.string.web_text_bg3_name), R.drawable.web_text_bg3, R.color.web_text_real_bg3, null),
            WebSettingOptionPopupWindow.OptionItem("bg4", context.getString(R.string.web_text_bg4_name), R.drawable.web_text_bg4, R.color.web_text_real_bg4, null)
        )
        // Because the text background and the automatic background use the same colour resources,
        // the same colour gives the same key in either picker.
        val initialKey = autoBgKey(autoTextBg)
        activePicker = WebSettingOptionPopupWindow(context, items, initialKey) { item ->
            val color = if (item == null || item.key == "default") 0 else ResourceUtils.resolveColor(context, item.colorRes ?: 0)
            autoTextBg = color
            refreshAutoBgView()
            PreferenceHelper.put(context, "web_auto_text_bg", color)
            listener.onAutoTextBgChanged(color)
        }
        activePicker?.showNearAnchor(anchor)
    }

    /**
     * Formats the current zoomPercent with a string resource. It is kept out of refreshAllViews
     * and is called from bindListeners and from each progress change instead.
     */
    private fun refreshFontSizeText() {
        fontSizeZoomPercentText.text = context.getString(R.string.web_font_zoom_percent_format, zoomPercent)
    }

    /**
     * Matches the stored spelling "maker". Any unrecognised or "default" style shows the default
     * label.
     */
    private fun refreshTextStyleView() {
        val text = when (textStyle) {
            "bold" -> context.getString(R.string.Bold)
            "maker" -> context.getString(R.string.Markers)
            "underline" -> context.getString(R.string.underline)
            else -> context.getString(R.string.translation_color_default)
        }
        textStyleValue.text = text
    }

    /**
     * A colour of 0 shows the default text and hides the preview swatch. Any other colour hides
     * the text and shows the swatch drawable from textColorOption.
     */
    private fun refreshTextColorView() {
        if (textColor == 0) {
            textColorValue.text = context.getString(R.string.translation_color_default)
            textColorPreview.visibility = View.GONE
            textColorValue.visibility = View.VISIBLE
            return
        }
        // For a non-zero colour that matches no resource, textColorOption returns drawable 0, and
        // setBackgroundResource(0) leaves the visible swatch with no background.
        val option = textColorOption(textColor)
        textColorValue.text = option.first
        textColorValue.visibility = View.GONE
        textColorPreview.setBackgroundResource(option.second)
        textColorPreview.visibility = View.VISIBLE
    }

    /**
     * Same visibility switch as refreshTextColorView, using the background fields and
     * textBgOption.
     */
    private fun refreshTextBgView() {
        if (textBg == 0) {
            textBgValue.text = context.getString(R.string.translation_color_default)
            textBgPreview.visibility = View.GONE
            textBgValue.visibility = View.VISIBLE
            return
        }
        val option = textBgOption(textBg)
        textBgValue.text = option.first
        textBgValue.visibility = View.GONE
        textBgPreview.setBackgroundResource(option.second)
        textBgPreview.visibility = View.VISIBLE
    }

    /**
     * With 0, the row shows the "close" label instead of the default label used by the other
     * colour rows.
     */
    private fun refreshAutoBgView() {
        if (autoTextBg == 0) {
            autoBgValue.text = context.getString(R.string.web_auto_bg_close)
            autoBgPreview.visibility = View.GONE
            autoBgValue.visibility = View.VISIBLE
            return
        }
        val option = autoBgOption(autoTextBg)
        autoBgValue.text = option.first
        autoBgValue.visibility = View.GONE
        autoBgPreview.setBackgroundResource(option.second)
        autoBgPreview.visibility = View.VISIBLE
    }

    /**
     * Redraws the four option rows from the fields. The zoom label is refreshed separately in
     * bindListeners.
     */
    private fun refreshAllViews() {
        refreshTextStyleView()
        refreshTextColorView()
        refreshTextBgView()
        refreshAutoBgView()
    }

    /**
     * Maps a stored text colour to its label and swatch drawable. The else pair (default label,
     * drawable 0) covers any colour outside the four resources.
     */
    private fun textColorOption(color: Int): Pair<String, Int> {
        // Branch conditions are evaluated in order, resolving each colour resource until one
        // equals the argument. Under Kotlin's when, the first equal branch wins if two resources
        // resolve to the same int.
        return when (color) {
            ResourceUtils.resolveColor(context, R.color.web_text_color1) -> context.getString(R.string.web_text_color1) to R.drawable.web_text_color1
            ResourceUtils.resolveColor(context, R.color.web_text_color2) -> context.getString(R.string.web_text_color2) to R.drawable.web_text_color2
            ResourceUtils.resolveColor(context, R.color.web_text_color3) -> context.getString(R.string.web_text_color3) to R.drawable.web_text_color3
            ResourceUtils.resolveColor(context, R.color.web_text_color4) -> context.getString(R.string.web_text_color4) to R.drawable.web_text_color4
            else -> context.getString(R.string.translation_color_default) to 0
        }
    }

    /**
     * Background counterpart of textColorOption, matching against the four real background colour
     * resources.
     */
    private fun textBgOption(color: Int): Pair<String, Int> {
        return when (color) {
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg1) -> context.getString(R.string.web_text_bg1) to R.drawable.web_text_bg1
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg2) -> context.getString(R.string.web_text_bg2) to R.drawable.web_text_bg2
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg3) -> context.getString(R.string.web_text_bg3) to R.drawable.web_text_bg3
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg4) -> context.getString(R.string.web_text_bg4) to R.drawable.web_text_bg4
            else -> context.getString(R.string.translation_color_default) to 0
        }
    }

    /**
     * Identical lookup to textBgOption, so both background rows show the same label and swatch for
     * the same colour.
     */
    private fun autoBgOption(color: Int): Pair<String, Int> {
        return when (color) {
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg1) -> context.getString(R.string.web_text_bg1) to R.drawable.web_text_bg1
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg2) -> context.getString(R.string.web_text_bg2) to R.drawable.web_text_bg2
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg3) -> context.getString(R.string.web_text_bg3) to R.drawable.web_text_bg3
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg4) -> context.getString(R.string.web_text_bg4) to R.drawable.web_text_bg4
            else -> context.getString(R.string.translation_color_default) to 0
        }
    }

    /**
     * Reverse of the text colour picker's resolution: turns a stored int back into the picker item
     * key, with "default" for 0 or any unmatched value.
     */
    private fun textColorKey(color: Int): String {
        return when (color) {
            ResourceUtils.resolveColor(context, R.color.web_text_color1) -> "color1"
            ResourceUtils.resolveColor(context, R.color.web_text_color2) -> "color2"
            ResourceUtils.resolveColor(context, R.color.web_text_color3) -> "color3"
            ResourceUtils.resolveColor(context, R.color.web_text_color4) -> "color4"
            else -> "default"
        }
    }

    /**
     * Gives the background picker item key for a stored colour. 0 and unmatched colours give
     * "default".
     */
    private fun textBgKey(color: Int): String {
        return when (color) {
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg1) -> "bg1"
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg2) -> "bg2"
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg3) -> "bg3"
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg4) -> "bg4"
            else -> "default"
        }
    }

    /**
     * Same mapping as textBgKey, applied to the automatic background; "default" here corresponds
     * to the picker's close option.
     */
    private fun autoBgKey(color: Int): String {
        return when (color) {
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg1) -> "bg1"
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg2) -> "bg2"
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg3) -> "bg3"
            ResourceUtils.resolveColor(context, R.color.web_text_real_bg4) -> "bg4"
            else -> "default"
        }
    }
}
