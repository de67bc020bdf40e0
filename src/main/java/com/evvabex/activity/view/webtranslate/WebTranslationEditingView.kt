/*
 * Starts hidden. startEditing fills the field, keeps the page's key and shows the editor. Confirm
 * sends the edited text with that key and a null sentence id, then hides; cancel hides with no
 * callback. The key survives hiding and is replaced by the next startEditing.
 */
package com.evvabex.activity.view.webtranslate

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R

/**
 * Editor for one translated sentence of the web page (the page's editTranslation call): it shows
 * the translation, and confirm hands the edited text back with the key the page sent.
 */
class WebTranslationEditingView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnEventListener {
        fun onTranslationEdited(content: String, sentenceId: String?, key: String?)
    }

    private val editText: EditText
    private var listener: OnEventListener? = null
    private var key: String? = null

    init {
        orientation = VERTICAL
        visibility = View.GONE
        LayoutInflater.from(context).inflate(R.layout.web_translation_editing_view, this)
        editText = findViewById(R.id.web_translation_edit_text)
        findViewById<View>(R.id.web_translation_edit_cancel).setOnClickListener {
            Tracker.onClick(it)
            hide()
        }
        findViewById<View>(R.id.web_translation_edit_confirm).setOnClickListener {
            Tracker.onClick(it)
            // Without a listener, confirm only hides the editor. The text sent is whatever the
            // field holds, even if it is unchanged.
            listener?.onTranslationEdited(editText.text.toString(), null, key)
            hide()
        }
    }

    fun setOnEventListener(listener: OnEventListener) {
        this.listener = listener
    }

    /** Opens the editor on [content], the translation the page identifies by [data]. */
    fun startEditing(data: String, content: String) {
        key = data
        editText.setText(content)
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
