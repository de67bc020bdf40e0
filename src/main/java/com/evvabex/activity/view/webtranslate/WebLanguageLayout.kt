package com.evvabex.activity.view.webtranslate

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.utils.LanguageManager

/**
 * The page menu's language row: the browser's source and target languages; tapping it applies
 * that language pair to the page.
 */
class WebLanguageLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnEventListener {
        fun onTransTypeSelected()
    }

    private val languagesView = TextView(context)
    private var listener: OnEventListener? = null

    init {
        addView(languagesView)
        setOnClickListener {
            Tracker.onClick(it)
            listener?.onTransTypeSelected()
        }
    }

    fun initLanguages() {
        val manager = LanguageManager.getInstance()
        languagesView.text = manager.webLanguage1.language_name + " → " + manager.webLanguage2.language_name
    }

    fun setOnEventListener(listener: OnEventListener) {
        this.listener = listener
    }

    fun getTransType(): String = LanguageManager.getInstance().webLanguagePair
}
