package com.evvabex.activity.view.webtranslate

import android.text.TextUtils
import app.dictionary.ResultCallback
import com.evvabex.activity.model.DictBean
import popup.DictionaryPopup

/**
 * Shows the dictionary popup for a looked-up word, as long as the result
 * has an entry and the word is still the current selection.
 */
class DictLookupCallback internal constructor(layout: WebTranslateLayoutV2, word: String, text: String, lang: String?):
    ResultCallback {
                private val layout = layout
                private val word = word
                private val text = text
                private val lang = lang
    override fun onSuccess(dictBean: Any?) {
        showDictionary(dictBean as DictBean?)
    }

    /**
     * Lookup failures show nothing.
     */
    override fun onFailure(errMsg: String?) {}

    fun showDictionary(dictBean: DictBean?) {
        // The word is compared with the current selection so that a late lookup result for an
        // earlier selection is not shown.
        if (layout.getContext() != null && dictBean?.dictionary?.entry != null && dictBean != null && TextUtils.equals(
                word,
                layout.getCurrentText())) {
            DictionaryPopup(
                layout.getContext(),
                layout,
                text,
                dictBean.dictionary,
                lang!!,
                dictBean.new_word_id)
        }
    }
}
