/*
 * Shows the browser's language pair as one label and lets the popup replace it. After a pick, the
 * new pair is saved in LanguageManager, the label is refreshed, and the listener is told which
 * side changed. The label stays empty until a caller runs initLanguages.
 */
package com.evvabex.activity.view.webtranslate

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.model.CLanguage
import com.evvabex.activity.utils.LanguageManager
import popup.LanguageDirectionPopup2

/**
 * The page menu's language row: the browser's source and target languages; tapping it opens the
 * app's language popup, and the pair picked there becomes the browser's languages for the page.
 */
class WebLanguageLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnEventListener {
        /** Both languages changed: the page takes the new pair. */
        fun onTransTypeSelected()

        fun onSourceChanged(newSource: String)

        fun onTargetChanged(newTarget: String)
    }

    private val languagesView = TextView(context)
    private var listener: OnEventListener? = null

    init {
        addView(languagesView)
        setOnClickListener {
            Tracker.onClick(it)
            pickLanguages()
        }
    }

    private fun pickLanguages() {
        // The popup needs an Activity; with any other context, a tap does nothing.
        val activity = context as? Activity ?: return
        val manager = LanguageManager.getInstance()
        // Mode 3, the browser's: its lists (自动识别 first, the web's recent languages) are the ones
        // setWebLanguage reorders, so they are loaded before the pair is confirmed.
        LanguageDirectionPopup2(activity, 3, object : LanguageDirectionPopup2.LanguagesSelectedListener {
            override fun onLanguagesSelected(sourceLanguage: CLanguage, targetLanguage: CLanguage) {
                // Compared before setWebLanguage, because afterwards the manager already holds the
                // new pair and both flags would be false.
                val sourceChanged = sourceLanguage.language_code != manager.webLanguage1.language_code
                val targetChanged = targetLanguage.language_code != manager.webLanguage2.language_code
                manager.setWebLanguage(sourceLanguage, targetLanguage)
                initLanguages()
                // Example: en → zh changed to en → ja calls onTargetChanged("ja"). Changing both
                // sides calls only onTransTypeSelected. Picking the same pair calls nothing,
                // though the pair is still saved and the label refreshed.
                when {
                    sourceChanged && targetChanged -> listener?.onTransTypeSelected()
                    sourceChanged -> listener?.onSourceChanged(sourceLanguage.language_code)
                    targetChanged -> listener?.onTargetChanged(targetLanguage.language_code)
                }
            }
        }).showWithLanguages(manager.webLanguage1, manager.webLanguage2, true)
    }

    fun initLanguages() {
        val manager = LanguageManager.getInstance()
        languagesView.text = manager.webLanguage1.language_name + " → " + manager.webLanguage2.language_name
    }

    fun setOnEventListener(listener: OnEventListener) {
        this.listener = listener
    }

    /**
     * Reads the pair from LanguageManager rather than from this view, so it reflects the latest
     * pick.
     */
    fun getTransType(): String = LanguageManager.getInstance().webLanguagePair
}
