/*
 * Builds and immediately shows a popup at the bottom of the anchor's window for a word or sentence
 * tapped on a page. With a dictionary entry it fills in the headword, US and UK phonetics with
 * speech playback, level tags and the combined ordinary and professional explanations. Without an
 * entry it shows the tapped text as a key sentence and asks WordbookManager whether that text is
 * already saved. The wordbook button adds or removes through a lazily created WordbookManager. Its
 * WordBookCallback writes the results back into `isAdded`, `wordId` and the button state. A note
 * from `clickResult` is displayed and is saved onto a newly added word.
 */
package popup

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.ExplanationAdapter
import app.dictionary.WordbookManager
import app.network.JsonUtils

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.DictionaryActivity
import com.evvabex.activity.interpreter.Listener.SynthesizerListener
import com.evvabex.activity.interpreter.speaker.MicrosoftTtsSpeaker
import com.evvabex.activity.model.DictBean
import com.evvabex.activity.model.NewWord
import com.evvabex.activity.utils.AppUtils
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.ItemSpaceDecoration
import com.evvabex.activity.view.WordBookAddButton
import com.umeng.analytics.MobclickAgent

import org.json.JSONObject

/**
 * All the work happens in init. `clickResult` supplies "word", "note", "text", "offset",
 * "orig_url" and "id". A non-empty `wordId` means the entry is already in the wordbook.
 */
class DictionaryPopup(
    private val context: Context,
    anchor: View,
    clickResult: String,
    bean: DictBean.DictionaryBean?,
    transType: String,
    wordId: String?
) {
    private var view: View = LayoutInflater.from(context).inflate(R.layout.dictionary_window_layout, null)
    /**
     * The manager is built only on first use, either the sentence check or a button tap. The cast
     * to Activity happens at that point.
     */
    private val managerLazy: Lazy<WordbookManager> = lazy { WordbookManager(context as Activity, WordBookCallback(this, clickResult)) }
    /**
     * true makes the window focusable.
     */
    private var popupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    /**
     * Set from the constructor only when `bean` is present; otherwise it is filled by the
     * onChecked or onAdded callbacks. It is the id passed to removeWord.
     */
    private var wordId: String? = null
    /**
     * Decides whether a button tap removes or adds. The callbacks keep it in step with the
     * wordbook.
     */
    private var isAdded = false

    private val manager: WordbookManager
        get() = managerLazy.value

    init {
        popupWindow.setOutsideTouchable(true)
        popupWindow.setAnimationStyle(R.style.popup_anim)
        popupWindow.setBackgroundDrawable(BitmapDrawable())

        view.findViewById<TextView>(R.id.word).setTypeface(AppUtils.getAppTypeface(context))

        if (bean != null) {
            view.findViewById<TextView>(R.id.word).text = bean.entry
            // A phonetic row is shown only when `prons` exists and that accent's text is not
            // blank; otherwise both the label and the play icon are hidden.
            if (bean.prons != null && !StringUtils.isBlank(bean.prons.enus)) {
                view.findViewById<TextView>(R.id.ly_us_phonetic).text = context.getString(R.string.american) + "  " + bean.prons.enus
                view.findViewById<ImageView>(R.id.iv_us_read).setOnClickListener { v ->
                    Tracker.onClick(v)
                    // Each tap creates a new speaker, and the listener swaps the icon to the
                    // reading image while it speaks.
                    MicrosoftTtsSpeaker(context).requestEnUSSynthesize(bean.entry, createSynthesizerListener(view.findViewById<ImageView>(R.id.iv_us_read)))
                }
            } else {
                view.findViewById<TextView>(R.id.ly_us_phonetic).visibility = View.GONE
                view.findViewById<ImageView>(R.id.iv_us_read).visibility = View.GONE
            }
            if (bean.prons != null && !StringUtils.isBlank(bean.prons.en)) {
                view.findViewById<TextView>(R.id.ly_en_phonetic).text = context.getString(R.string.english) + "  " + bean.prons.en
                view.findViewById<ImageView>(R.id.iv_en_read).setOnClickListener { v ->
                    Tracker.onClick(v)
                    MicrosoftTtsSpeaker(context).requestEnGbSynthesize(bean.entry, createSynthesizerListener(view.findViewById<ImageView>(R.id.iv_en_read)))
                }
            } else {
                view.findViewById<TextView>(R.id.ly_en_phonetic).visibility = View.GONE
                view.findViewById<ImageView>(R.id.iv_en_read).visibility = View.GONE
            }

            // Levels ["A","B"] build "/A/B", and deleting the first character gives "A/B". The
            // size check guarantees there is a leading slash to delete.
            if (bean.recite != null && bean.recite.level != null && bean.recite.level.size > 0) {
                val builder = StringBuilder()
                for (level in bean.recite.level) {
                    builder.append("/").append(level)
                }
                builder.deleteCharAt(0)
                view.findViewById<TextView>(R.id.tv_levels).text = builder.toString()
            } else {
                view.findViewById<TextView>(R.id.tv_levels).visibility = View.GONE
            }

            val all_explanations = ArrayList<DictBean.DictionaryBean.Explanations_ordinary>()
            if (bean.explanations_ordinary != null) {
                all_explanations.addAll(bean.explanations_ordinary)
            }
            if (bean.explanations_professional != null) {
                // Changes the bean's own professional entries, so "n." becomes "[n.]" and they can
                // be told apart from ordinary ones in the merged list.
                for (explanations in bean.explanations_professional) {
                    explanations.pos = "[" + explanations.pos + "]"
                }
                all_explanations.addAll(bean.explanations_professional)
            }

            // With no explanations at all, the list is left without an adapter.
            if (all_explanations.size > 0) {
                // An orientation of 1 is vertical, not reversed.
                view.findViewById<RecyclerView>(R.id.tv_explanations).layoutManager = LinearLayoutManager(context, 1, false)
                view.findViewById<RecyclerView>(R.id.tv_explanations).setHasFixedSize(true)
                view.findViewById<RecyclerView>(R.id.tv_explanations).isNestedScrollingEnabled = false

                view.findViewById<RecyclerView>(R.id.tv_explanations).adapter = ExplanationAdapter(context, all_explanations)
                view.findViewById<RecyclerView>(R.id.tv_explanations).addItemDecoration(ItemSpaceDecoration(10))
            }

            view.findViewById<DrawableTextView>(R.id.more_dict).setOnClickListener { v ->
                Tracker.onClick(v)
                DictionaryActivity.start(context, bean.entry, transType)
                MobclickAgent.onEvent(context, "click_word_dict_entrance_at_web")
            }

            this.wordId = wordId
            // An empty or null `wordId` starts the button in the not-added state.
            this.isAdded = !TextUtils.isEmpty(wordId)
            view.findViewById<WordBookAddButton>(R.id.wordbook).setIsAdded(isAdded)
        } else {
            // No dictionary entry: show the clicked sentence instead
            view.findViewById<TextView>(R.id.tv_levels).textSize = 20f
            view.findViewById<TextView>(R.id.word).textSize = 14f
            val queryStr = JsonUtils.parseString(clickResult, "word")
            view.findViewById<TextView>(R.id.tv_levels).text = queryStr
            view.findViewById<TextView>(R.id.tv_levels).typeface = AppUtils.getAppTypeface(context)
            view.findViewById<TextView>(R.id.tv_levels).setMaxLines(2)
            view.findViewById<TextView>(R.id.word).text = "重点句子"
            view.findViewById<TextView>(R.id.ly_us_phonetic).visibility = View.GONE
            view.findViewById<ImageView>(R.id.iv_us_read).visibility = View.GONE
            view.findViewById<TextView>(R.id.ly_en_phonetic).visibility = View.GONE
            view.findViewById<ImageView>(R.id.iv_en_read).visibility = View.GONE
            view.findViewById<DrawableTextView>(R.id.more_dict).visibility = View.GONE

            // The answer arrives through WordBookCallback.onChecked, which sets `isAdded`,
            // `wordId` and the button.
            manager.checkWordExists(queryStr, "en2zh")
        }

        // The note is read in both branches. Without a note, both the note and its tip label are
        // hidden.
        val note = JsonUtils.parseString(clickResult, "note")
        if (!TextUtils.isEmpty(note)) {
            view.findViewById<TextView>(R.id.note).text = note
        } else {
            view.findViewById<TextView>(R.id.note).visibility = View.GONE
            view.findViewById<TextView>(R.id.note_tip).visibility = View.GONE
        }

        view.findViewById<WordBookAddButton>(R.id.wordbook).setOnClickListener { v ->
            Tracker.onClick(v)
            // Disabled to block repeated taps while the request runs. The callbacks then call
            // updateState on the button.
            view.findViewById<WordBookAddButton>(R.id.wordbook).isEnabled = false
            if (isAdded) {
                manager.removeWord(this.wordId)
                MobclickAgent.onEvent(context, "rm_wordbook_from_web")
            } else {
                // Without a dictionary entry, the word from `clickResult` is what gets saved.
                val entry: String = if (bean != null) bean.entry else JsonUtils.parseString(clickResult, "word")
                // clickResult is JSON from a page tap, or the plain word the browser looked up
                // (then there is no source text and the word is added from the dictionary alone).
                val jSONObject = if (clickResult.trimStart().startsWith("{")) JSONObject(clickResult) else JSONObject()
                val optArray = JsonUtils.optArray(jSONObject, "offset")
                val optString = JsonUtils.optString(jSONObject, "text")

                // With no source text the word is added from the dictionary alone. Otherwise it is
                // saved with its text, page URL and id, plus start and end offsets read from
                // indexes 0 and 1 of "offset".
                if (TextUtils.isEmpty(optString)) {
                    manager.addWordFromDict(entry, transType)
                } else {
                    manager.addWord(entry, transType, optString, JsonUtils.optString(jSONObject, "orig_url"), JsonUtils.optString(jSONObject, "id"), optArray.getInt(0), optArray.getInt(1))
                }
                MobclickAgent.onEvent(context, "add_wordbook_from_web_click")
            }
        }

        // A non-Activity context, or an activity that is finishing or destroyed, means the popup
        // is silently not shown.
        try {
            val activity = context as Activity
            if (!activity.isFinishing && !activity.isDestroyed) {
                popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0)
            }
        } catch (err: Exception) {
        }
    }

    /**
     * Icon changes are posted to the popup view, so they run on its UI thread whatever thread the
     * speaker calls back on.
     */
    private fun createSynthesizerListener(imageView: ImageView): SynthesizerListener {
        return object : SynthesizerListener {
            override fun onCompleted() {
                view.post { imageView.setImageResource(R.drawable.icon_word_read) }
            }

            override fun onSpeakBegin() {
                view.post { imageView.setImageResource(R.drawable.icon_word_reading) }
            }
        }
    }

    /**
     * Holds the popup and the original `clickResult` so the callbacks can update the popup's state
     * and reread the note.
     */
    private class WordBookCallback(
        private val popup: DictionaryPopup,
        private val clickResult: String
    ) : WordbookManager.WordbookListener {

        override fun onRemoved() {
            popup.isAdded = false
            popup.view.findViewById<WordBookAddButton>(R.id.wordbook).updateState(false, true)
        }

        /**
         * The new id is stored first because updateNote needs it. The note from the tap is then
         * attached to the word just added.
         */
        override fun onAdded(newWord: NewWord) {
            popup.wordId = newWord.id
            val note = JsonUtils.parseString(clickResult, "note")
            if (!TextUtils.isEmpty(note)) {
                popup.manager.updateNote(popup.wordId, note, null)
            }
            popup.isAdded = true
            popup.view.findViewById<WordBookAddButton>(R.id.wordbook).updateState(true, true)
        }

        /**
         * Reports the result of checkWordExists. The button uses setIsAdded here, whereas add and
         * remove call updateState.
         */
        override fun onChecked(checked: Boolean, wordId: String) {
            popup.isAdded = checked
            popup.wordId = wordId
            popup.view.findViewById<WordBookAddButton>(R.id.wordbook).setIsAdded(popup.isAdded)
        }
    }
}
