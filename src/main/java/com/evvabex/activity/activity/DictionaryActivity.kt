/*
 * Shows a dictionary page for one word or phrase: the word and translation direction arrive as
 * intent extras and are posted to the /dict endpoint. getDict turns the parsed reply into display
 * strings, and showDictData then fills the phonetic, explanation, synonym, antonym, mnemonic, wiki
 * and example sections. While the user edits the search box, setRemmend replaces the page with a
 * list of either saved search history or fetched suggestions, both shown through one association
 * adapter. currentWord and transType are shared state read by the request, the share, read-aloud
 * and wordbook buttons and the clickable related words, so paths that start a lookup set
 * currentWord before calling requestDict. History is kept in preferences as one delimited string
 * that saveHistoryEntry writes and getHistory reads back newest first.
 */
package com.evvabex.activity.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AssociationAdapter2
import app.adapter.ExampleAdapter
import app.adapter.ExplanationAdapter
import app.dictionary.WordbookManager
import app.network.ApiClient3
import app.network.ApiUrls
import app.network.SuggestionFetcher
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.interpreter.Listener.SynthesizerListener
import com.evvabex.activity.interpreter.speaker.MicrosoftTtsSpeaker
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.DictBean
import com.evvabex.activity.model.InputAssociation
import com.evvabex.activity.model.NewWord
import com.evvabex.activity.utils.ClickableTextBuilder
import com.evvabex.activity.utils.GsonUtils
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ShareUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.ItemSpaceDecoration
import com.evvabex.activity.view.ReadAloudButton
import com.evvabex.activity.view.WordBookAddButton
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

/**
 * Holds lazily looked-up views plus mutable query state; each view is resolved on first use, so
 * none may be touched before setContentView runs in onCreate.
 */
class DictionaryActivity : AppCompatActivity() {
    private val inputClean by lazy { findViewById<ImageView>(R.id.input_clean) }
    private val recommendRecycler by lazy { findViewById<RecyclerView>(R.id.rv_remmend) }
    /**
     * Text of the current query: an empty string when no word extra is given, and null only before
     * onCreate or when an association callback passes a null item.
     */
    private var currentWord: String? = null
    /**
     * Direction sent with each lookup; it starts as "en2zh" and is recomputed from the query text
     * whenever suggestions are fetched or a search is submitted from the keyboard.
     */
    private var transType: String = "en2zh"
    private val inputEdit by lazy { findViewById<EditText>(R.id.dict_input_edit) }
    private val backButton by lazy { findViewById<ImageView>(R.id.dict_back) }
    private val shareButton by lazy { findViewById<ImageView>(R.id.dict_share) }
    /**
     * Suggestions come back through the listener registered in setListener, not as a return value
     * of fetchSuggestions.
     */
    private val autoComplete by lazy { SuggestionFetcher(this) }

    private val usReadButton by lazy { findViewById<ReadAloudButton>(R.id.iv_us_read) }
    private val wikiImage by lazy { findViewById<SimpleDraweeView>(R.id.iv_wiki_image) }
    private val wordsRemove by lazy { findViewById<ImageView>(R.id.iv_words_remove) }
    private val doctLayout by lazy { findViewById<LinearLayout>(R.id.ly_doct) }
    private val wordLayout by lazy { findViewById<ConstraintLayout>(R.id.dict_word_layout) }
    private val exampleLayout by lazy { findViewById<LinearLayout>(R.id.ly_example) }
    private val synonymLayout by lazy { findViewById<LinearLayout>(R.id.ly_synonym) }
    private val antonymLayout by lazy { findViewById<LinearLayout>(R.id.ly_antonym) }
    private val mnemonicLayout by lazy { findViewById<LinearLayout>(R.id.ly_mnemonic) }
    private val wikiLayout by lazy { findViewById<LinearLayout>(R.id.ly_wiki) }
    private val exampleRecycler by lazy { findViewById<RecyclerView>(R.id.rv_example) }
    private val synonymText by lazy { findViewById<TextView>(R.id.tv_synonym) }
    /**
     * Created on the first wordbook button tap and reused afterwards, so its callback stays bound
     * to this activity instance.
     */
    private var wordAddHelper: WordbookManager? = null
    private val wordBookButton by lazy { findViewById<WordBookAddButton>(R.id.wordbook) }
    private val antonymText by lazy { findViewById<TextView>(R.id.tv_antonym) }
    private val associateText by lazy { findViewById<TextView>(R.id.tv_dict_associate) }
    private val mnemonicText by lazy { findViewById<TextView>(R.id.tv_mnemonic) }
    private val wikiText by lazy { findViewById<TextView>(R.id.tv_wiki) }
    private val wikiFromText by lazy { findViewById<TextView>(R.id.tv_wiki_from) }
    private val wikiWebText by lazy { findViewById<TextView>(R.id.tv_wiki_web) }
    /**
     * Id of the wordbook entry for the shown word; the server reply sets it and onAdded replaces
     * it, and a non-empty value marks the word as already added.
     */
    private var newWordId: String? = null

    private val noDoctView by lazy { findViewById<DrawableTextView>(R.id.iv_no_doct) }
    private val enReadButton by lazy { findViewById<ReadAloudButton>(R.id.iv_en_read) }
    private val phoneticLayout by lazy { findViewById<LinearLayout>(R.id.ly_phonetic) }
    private val phoneticLine by lazy { findViewById<View>(R.id.phonetic_line) }
    private val levelsText by lazy { findViewById<TextView>(R.id.tv_levels) }
    private var exampleAdapter: ExampleAdapter? = null

    private val explanationsRecycler by lazy { findViewById<RecyclerView>(R.id.rv_explanations) }
    private val explanationsText by lazy { findViewById<TextView>(R.id.tv_explanations) }
    private var explanationAdapter: ExplanationAdapter? = null

    private val enPhoneticText by lazy { findViewById<TextView>(R.id.tv_en_phonetic) }
    private val usPhoneticText by lazy { findViewById<TextView>(R.id.tv_us_phonetic) }
    private var historyAdapter: AssociationAdapter2? = null
    /**
     * Receives the newline-joined explanations of the last reply in showDictData.
     */
    private var explanationsStr: String? = ""

    /**
     * These key values must match the literal extra names written by start, or pages opened
     * through start lose their word and direction.
     */
    var WORLD_KEY = "world"
    var TYPE_KEY = "type"
    var ZHEN = "zh2en"
    var ENZH = "en2zh"
    var SEARCH_HISTORY = "search_history"

    companion object {
        /**
         * Falls back to "en2zh" when no direction is given; a context that is not an Activity has
         * no task to start into, so FLAG_ACTIVITY_NEW_TASK is added, without which startActivity
         * from such a context throws.
         */
        fun start(context: Context, word: String?, trans: String?) {
            val type = trans ?: "en2zh"
            val intent = Intent(context, DictionaryActivity::class.java)
            intent.putExtra("world", word)
            intent.putExtra("type", type)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_dict)
        StatusBarUtil.setDefaultNavigationBar(this)
        // A missing word extra becomes an empty string, which further down selects the focus path
        // instead of a lookup.
        currentWord = intent.getStringExtra(WORLD_KEY) ?: ""
        intent.getStringExtra(TYPE_KEY)?.let {
            transType = it
        }

        recommendRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter starts without data; getHistory or the suggestion listener fills it later.
        historyAdapter = AssociationAdapter2(null, this)
        recommendRecycler.adapter = historyAdapter
        // Listeners are attached before setText, so the watcher sees the initial text:
        // beforeTextChanged finds the box empty and loads history, onTextChanged finds the text
        // equal to currentWord and returns, and requestDict then hides that list again.
        setListener()

        inputEdit.setText(currentWord)
        // An empty word opens the keyboard-ready input instead of a request; the focusable flags
        // are set explicitly before requestFocus.
        if (currentWord != "") {
            requestDict()
        } else {
            inputEdit.isFocusable = true
            inputEdit.isFocusableInTouchMode = true
            inputEdit.requestFocus()
        }
    }

    /**
     * Hides the history/suggestion list and posts the query with the current direction and user
     * id; requestedWord snapshots the query so the callback below can compare it with currentWord
     * when the reply arrives.
     */
    fun requestDict() {
        wordLayout.visibility = View.GONE
        val requestedWord = currentWord
        val jsonObject = JSONObject()
        try {
            jsonObject.put("request_id", "a11111")
            jsonObject.put("trans_type", transType)
            jsonObject.put("source", currentWord)
            jsonObject.put("detailed", true)
            jsonObject.put("check_new_word", true)
            jsonObject.put("user_id", UserManager.getInstance().userId)
        } catch (e: JSONException) {
        }

        ApiClient3.postWithKey(UrlManager.getInstance().getBaseUrl() + "/dict", jsonObject, null, object : ApiClient3.ResultCallback() {
            // Errors switch to the no-result view through showErr whatever query is current, since
            // this path has no word check.
            override fun onError(e: String) {
                super.onError(e)
                showErr()
            }

            override fun onRaw(resultJson: String) {
                super.onRaw(resultJson)
                // currentWord can be cleared by the clear button or changed by typing while the
                // request is in flight; a late response is then dropped instead of filling the page
                // for a different or empty query.
                if (!TextUtils.isEmpty(currentWord) && TextUtils.equals(currentWord, requestedWord)) {
                    // The reply is parsed against the word it was requested for, so the history
                    // entry is saved under that word.
                    getDict(requestedWord!!, GsonUtils.fromJson(resultJson, DictBean::class.java) as DictBean)
                }
            }
        })
    }

    /**
     * Switches the page to list mode: an empty query shows saved history, any other fetches
     * suggestions (passing 20 and "word"), and the header label and clear-all icon follow which
     * list is shown.
     */
    fun setRemmend(query: String?) {
        doctLayout.visibility = View.GONE
        noDoctView.visibility = View.GONE
        if (TextUtils.isEmpty(query)) {
            getHistory()
        } else {
            // The direction is taken from currentWord, not from query; every caller passes
            // currentWord or an equal value, so the two agree.
            transType = if (SdkUtil.isHaveChinese(currentWord)) ZHEN else ENZH
            autoComplete.fetchSuggestions(query, transType, 20, "word")
        }
        updateSearchHeader(TextUtils.isEmpty(query))
    }

    /**
     * wordsRemove clears stored history, so it is visible only under the history label and hidden
     * for suggestions.
     */
    private fun updateSearchHeader(history: Boolean) {
        wordLayout.visibility = View.VISIBLE
        if (history) {
            wordsRemove.visibility = View.VISIBLE
            associateText.setText(R.string.dict_history)
        } else {
            wordsRemove.visibility = View.GONE
            associateText.setText(R.string.dict_associate)
        }
    }

    /**
     * Precomputes display fields on the parsed bean, namely joined explanations, clickable synonym
     * and antonym lists, mnemonic text, wiki text and a flat example list, then calls
     * showDictData; if a step throws, the catch ends processing at that step and the later fields
     * stay unset, but showDictData still runs.
     */
    fun getDict(data: String, resultJson: DictBean) {
        try {
            if (resultJson.dictionary.explanations != null) {
                // Only the first explanation is kept as the history target; an empty but non-null
                // list saves no history entry.
                resultJson.dictionary.explanations.firstOrNull()?.let {
                    saveHistoryEntry(data, it, transType)
                }
                // Example: ["n. apple", "n. fruit"] becomes "n. apple\nn. fruit", because
                // joinStrings trims the final newline.
                resultJson.dictionary.explanationsStr =
                    joinWithNewlines(resultJson.dictionary.explanations)
            }
            if (resultJson.dictionary.synonym != null) {
                resultJson.dictionary.synonymStr =
                    buildClickableList(resultJson.dictionary.synonym)
            }
            if (resultJson.dictionary.antonym != null) {
                resultJson.dictionary.antonymStr = buildClickableList(resultJson.dictionary.antonym)
            }
            if (resultJson.dictionary.recite != null) {
                resultJson.dictionary.recite.reciteStr =
                    buildReciteText(resultJson.dictionary.recite)
            }
            // Wiki text is the item's source and target on one line, then the description's source
            // and target; with only a description there is no leading newline, and with only an
            // item the text ends in a newline.
            if (resultJson.wiki != null) {
                val wikiBuilder = StringBuilder()
                resultJson.wiki.item?.let {
                    wikiBuilder.append(it.source)
                    wikiBuilder.append(" ")
                    wikiBuilder.append(it.target)
                    wikiBuilder.append("\n")
                }
                resultJson.wiki.description?.let {
                    wikiBuilder.append(it.source)
                    wikiBuilder.append(" ")
                    wikiBuilder.append(it.target)
                }
                resultJson.wiki.wikiStr = wikiBuilder.toString()
            }
            // Examples are flattened into one list where each group key becomes a one-element
            // array used as a heading, followed by that group's arrays; e.g. {"n": [[a,b],[c,d]]}
            // gives [["n"],[a,b],[c,d]]. An element that is not an array throws inside the try, so
            // exampleList is not assigned and the example block is hidden.
            if (resultJson.dictionary.example != null) {
                val iterator: MutableIterator<String> = resultJson.dictionary.example.keySet().iterator()
                val examples = ArrayList<JsonArray>()
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    val jsonArray = JsonArray()
                    jsonArray.add(next)
                    examples.add(jsonArray)
                    val iterator2: Iterator<JsonElement> =
                        resultJson.dictionary.example.getAsJsonArray(next).iterator()
                    while (iterator2.hasNext()) {
                        val asJsonArray: JsonArray = iterator2.next().getAsJsonArray()
                        examples.add(asJsonArray)
                    }
                }
                resultJson.dictionary.exampleList = examples
            }
        } catch (e: Exception) {
        }

        showDictData(resultJson)
    }

    // History is stored as "query&target&type" entries joined by '#', keeping at most 20
    private fun saveHistoryEntry(query: String, target: String, type: String) {
        try {
            // The value is read with an empty default, so the first save writes a single entry
            // with no separator.
            val recent = PreferenceHelper.get(this, SEARCH_HISTORY, "") as String
            if (TextUtils.isEmpty(recent)) {
                PreferenceHelper.put(this, SEARCH_HISTORY, "$query&$target&$type")
            } else {
                // Trailing empty pieces are dropped, and an entry whose first field equals the
                // query is removed, so repeating a search moves it to the end instead of listing
                // it twice.
                val items = recent.split("#".toRegex()).dropLastWhile { it.isEmpty() }.toMutableList()
                val existIndex = items.indexOfFirst {
                    !TextUtils.isEmpty(it) && it.split("&".toRegex()).dropLastWhile { part -> part.isEmpty() }.first() == query
                }
                if (existIndex >= 0) {
                    items.removeAt(existIndex)
                }
                // Index 0 holds the oldest entry, so when more than 19 remain the first is dropped
                // before appending; e.g. 20 stored entries become 19 plus the new one.
                if (items.size > 19) {
                    items.removeAt(0)
                }
                items.add("$query&$target&$type")
                val updated = StringUtils.joinList(items, '#')
                PreferenceHelper.put(this, SEARCH_HISTORY, updated)
            }
        } catch (e: Exception) {
        }
    }

    private fun joinWithNewlines(list: List<String>?): String? {
        return joinStrings(list, true)
    }

    /**
     * Appends every item followed by a newline or a space, then trims only a final newline, so
     * space mode keeps its trailing space, e.g. [a, b] gives "a b ". A null list returns null and
     * an empty list an empty string.
     */
    private fun joinStrings(list: List<String>?, newlines: Boolean): String? {
        return list?.let {
            val builder = StringBuilder()
            for (i in list.indices) {
                builder.append(list[i])
                if (newlines) {
                    builder.append("\n")
                } else {
                    builder.append(" ")
                }
            }
            if (builder.isNotEmpty() && builder[builder.length - 1] == '\n') {
                builder.deleteCharAt(builder.length - 1)
            }
            builder.toString()
        }
    }

    /**
     * Builds a span of clickable terms separated by " / ", with none after the last; a null list
     * returns null, which hides the matching section in showDictData.
     */
    private fun buildClickableList(list: List<String>?): SpannableStringBuilder? {
        return list?.let {
            val builder = ClickableTextBuilder()
            // Tint value handed to appendClickable for every term in the list.
            val tintColor = -0xd17915
            for (i in it.indices) {
                // Each term is captured per iteration, so a tap opens a new page for that term;
                // transType is read when tapped, not when the text is built.
                val term = it[i]
                builder.appendClickable(it[i], tintColor) { view ->
                    Tracker.onClick(view)
                    start(this, term, transType)
                }
                if (i != it.size - 1) {
                    builder.append(" / ")
                }
            }
            builder.build()
        }
    }

    /**
     * Concatenates optional sections, each ending in a newline: etymology, then cognate,
     * similar-form and homophone lists as clickable terms joined by " / ", then other notes. Blank
     * strings and null or empty lists are skipped.
     */
    private fun buildReciteText(bean: DictBean.DictionaryBean.ReciteBean): SpannableStringBuilder {
        val builder = ClickableTextBuilder()
        val tintColor = -0xd17915

        if (!StringUtils.isBlank(bean.etymology)) {
            builder.append(getString(R.string.etyma) + bean.etymology + "\n")
        }

        bean.cognate?.takeIf { it.isNotEmpty() }?.let { cognateList ->
            builder.append(getString(R.string.cognate_word))
            for (i in cognateList.indices) {
                val word = cognateList[i]
                builder.appendClickable(cognateList[i], tintColor) { view ->
                    Tracker.onClick(view)
                    start(this, word, transType)
                }
                if (i != cognateList.size - 1) {
                    builder.append(" / ")
                }
            }
            builder.append("\n")
        }

        bean.similar?.takeIf { it.isNotEmpty() }?.let { similarList ->
            builder.append(getString(R.string.word_of_similar_form))
            for (i in similarList.indices) {
                val word = similarList[i]
                builder.appendClickable(similarList[i], tintColor) { view ->
                    Tracker.onClick(view)
                    start(this, word, transType)
                }
                if (i != similarList.size - 1) {
                    builder.append(" / ")
                }
            }
            builder.append("\n")
        }

        bean.homonym?.takeIf { it.isNotEmpty() }?.let { homophoneList ->
            builder.append(getString(R.string.homophones))
            for (i in homophoneList.indices) {
                val word = homophoneList[i]
                builder.appendClickable(homophoneList[i], tintColor) { view ->
                    Tracker.onClick(view)
                    start(this, word, transType)
                }
                if (i != homophoneList.size - 1) {
                    builder.append(" / ")
                }
            }
            builder.append("\n")
        }

        if (!StringUtils.isBlank(bean.other)) {
            builder.append(getString(R.string.dict_other) + bean.other + "\n")
        }

        return builder.build()
    }

    /**
     * Parses stored history into items, walking entries from last to first so the most recent
     * search is listed first; entries with fewer than two fields are skipped and the type field is
     * optional. E.g. "cat&x&en2zh#dog&y" lists dog with no type, then cat with type "en2zh".
     */
    fun getHistory() {
        val items = ArrayList<InputAssociation>()
        val history = PreferenceHelper.get(this, SEARCH_HISTORY, "") as String
        if (!TextUtils.isEmpty(history)) {
            val entries = history.split("#".toRegex()).dropLastWhile { it.isEmpty() }
            for (i in entries.indices.reversed()) {
                if (!TextUtils.isEmpty(entries[i])) {
                    val parts = entries[i].split("&".toRegex()).dropLastWhile { it.isEmpty() }
                    if (parts.size > 1) {
                        val item = InputAssociation()
                        item.src = parts[0]
                        item.tgt = parts[1]
                        if (parts.size > 2) {
                            item.type = parts[2]
                        }
                        items.add(item)
                    }
                }
            }
        }
        // currentWord goes in the same argument slot where the suggestion path passes its prefix.
        historyAdapter?.updateData(items, currentWord)
    }

    /**
     * Fills every section from a bean prepared by getDict and sets each section's visibility from
     * whether its data is present, so a missing field hides its block instead of leaving the
     * previous word's content visible.
     */
    fun showDictData(data: DictBean) {
        newWordId = data.new_word_id
        // A non-empty id from the server marks the word as already in the wordbook.
        wordBookButton.setIsAdded(!TextUtils.isEmpty(newWordId))
        // A reply without an entry shows the no-result view; the sections below are still filled,
        // but inside the hidden doctLayout.
        if (data.dictionary.entry == null) {
            doctLayout.visibility = View.GONE
            wordLayout.visibility = View.GONE
            noDoctView.visibility = View.VISIBLE
        } else {
            wordLayout.visibility = View.GONE
            doctLayout.visibility = View.VISIBLE
            noDoctView.visibility = View.GONE
        }
        phoneticLayout.visibility = View.VISIBLE
        if (data.dictionary != null && data.dictionary.prons != null && !StringUtils.isBlank(
                data.dictionary.prons.enus
            )
        ) {
            usPhoneticText.visibility = View.VISIBLE
            usReadButton.visibility = View.VISIBLE
            usPhoneticText.text = getString(R.string.american) + " " + data.dictionary.prons.enus
            // The tap speaks currentWord as it is at that moment, and the read button animates
            // through createSpeakerListener.
            usReadButton.setOnClickListener { view ->
                Tracker.onClick(view)
                MicrosoftTtsSpeaker(this).requestEnUSSynthesize(
                    currentWord,
                    createSpeakerListener(usReadButton)
                )
            }
        } else {
            usPhoneticText.visibility = View.GONE
            usReadButton.visibility = View.GONE
        }
        if (data.dictionary != null && data.dictionary.prons != null && !StringUtils.isBlank(
                data.dictionary.prons.en
            )
        ) {
            enPhoneticText.visibility = View.VISIBLE
            enReadButton.visibility = View.VISIBLE
            enPhoneticText.text = getString(R.string.english) + " " + data.dictionary.prons.en
            enReadButton.setOnClickListener { view ->
                Tracker.onClick(view)
                // The non-null assertion holds after onCreate, where a missing extra becomes an
                // empty string, and after search submissions, which set a trimmed string.
                speakEnGb(currentWord!!, enReadButton)
            }
        } else {
            enPhoneticText.visibility = View.GONE
            enReadButton.visibility = View.GONE
        }
        // Levels are joined by prefixing each with '/' and deleting the first character, e.g. [A,
        // B] gives "A/B"; the size check keeps deleteCharAt(0) from running on an empty builder.
        if (data.dictionary.recite != null && data.dictionary.recite.level != null && data.dictionary.recite.level.size > 0) {
            levelsText.visibility = View.VISIBLE
            val sb = StringBuilder()
            for (str in data.dictionary.recite.level) {
                sb.append("/")
                sb.append(str)
            }
            sb.deleteCharAt(0)
            levelsText.text = sb.toString()
        } else {
            levelsText.visibility = View.GONE
        }
        // The phonetic row hides when both phonetics are gone, while the divider stays visible as
        // long as the levels text is still shown.
        if (enPhoneticText.visibility == View.GONE && usPhoneticText.visibility == View.GONE) {
            phoneticLayout.visibility = View.GONE
            if (levelsText.visibility == View.GONE) {
                phoneticLine.visibility = View.GONE
            } else {
                phoneticLine.visibility = View.VISIBLE
            }
        } else {
            phoneticLine.visibility = View.VISIBLE
        }
        val explanations_ordinaryArr =
            ArrayList<DictBean.DictionaryBean.Explanations_ordinary>()
        if (data.dictionary.explanations_ordinary != null) {
            val explanations_ordinary = data.dictionary.explanations_ordinary
            explanations_ordinaryArr.addAll(explanations_ordinary)
        }
        // Professional senses get their part of speech wrapped in brackets, editing the bean's
        // objects in place, and are listed after the ordinary ones in the same adapter.
        if (data.dictionary.explanations_professional != null) {
            for (ordinary in data.dictionary.explanations_professional) {
                ordinary.pos = "[" + ordinary.pos + "]"
            }
            val explanations_professional = data.dictionary.explanations_professional
            explanations_ordinaryArr.addAll(explanations_professional)
        }
        if (explanations_ordinaryArr.size == 0) {
            explanationsText.visibility = View.GONE
        } else {
            explanationsText.visibility = View.VISIBLE
        }
        // Recycler setup happens once; later lookups only swap the items, so ItemSpaceDecoration
        // is added a single time.
        if (explanationAdapter == null) {
            explanationAdapter = ExplanationAdapter(this, explanations_ordinaryArr)
            val explanationsLayoutManager = LinearLayoutManager(this)
            explanationsLayoutManager.setOrientation(RecyclerView.VERTICAL)
            explanationsRecycler.layoutManager = explanationsLayoutManager
            explanationsRecycler.setHasFixedSize(true)
            explanationsRecycler.isNestedScrollingEnabled = false
            explanationsRecycler.adapter = explanationAdapter
            explanationsRecycler.addItemDecoration(ItemSpaceDecoration(10))
        } else {
            explanationAdapter?.setItems(explanations_ordinaryArr)
        }
        explanationsStr = data.dictionary.explanationsStr
        // LinkMovementMethod lets the clickable spans built in getDict respond to taps; without it
        // the terms render but do nothing.
        if (data.dictionary.synonymStr != null) {
            synonymText.text = data.dictionary.synonymStr
            synonymText.movementMethod = LinkMovementMethod.getInstance()
            synonymLayout.visibility = View.VISIBLE
        } else {
            synonymLayout.visibility = View.GONE
        }
        if (data.dictionary.antonymStr != null) {
            antonymText.text = data.dictionary.antonymStr
            antonymText.movementMethod = LinkMovementMethod.getInstance()
            antonymLayout.visibility = View.VISIBLE
        } else {
            antonymLayout.visibility = View.GONE
        }
        if (data.dictionary.recite == null || data.dictionary.recite.reciteStr == null) {
            mnemonicLayout.visibility = View.GONE
        } else {
            mnemonicText.text = data.dictionary.recite.reciteStr
            mnemonicText.movementMethod = LinkMovementMethod.getInstance()
            mnemonicLayout.visibility = View.VISIBLE
        }
        if (data.wiki == null || StringUtils.isBlank(data.wiki.wikiStr)) {
            wikiLayout.visibility = View.GONE
        } else {
            wikiText.text = data.wiki.wikiStr
            // When the image URL equals the default link image the view is hidden, but the URI is
            // still set on it.
            if (ApiUrls.defaultLinkImageUrl == data.wiki.image_url) {
                wikiImage.visibility = View.GONE
            } else {
                wikiImage.visibility = View.VISIBLE
            }
            wikiImage.setImageURI(data.wiki.image_url)
            // sitelink is read once here, so the click opens the link from this reply even if the
            // bean is later replaced.
            val sitelink = data.wiki.sitelink
            wikiLayout.setOnClickListener { view ->
                Tracker.onClick(view)
                val intent = Intent(this, WebContainerActivity::class.java)
                intent.putExtra("web_url", sitelink)
                intent.putExtra("type", "dict")
                startActivity(intent)
            }
            wikiLayout.visibility = View.VISIBLE
        }
        // The example block is the last section, so the early return skips nothing else; unlike
        // explanations, a new ExampleAdapter is built for each reply with currentWord passed
        // along.
        if (data.dictionary.example == null || data.dictionary.exampleList == null || data.dictionary.exampleList.size <= 0) {
            exampleLayout.visibility = View.GONE
            return
        }
        val size = data.dictionary.exampleList.size
        exampleAdapter = ExampleAdapter(this, data.dictionary.exampleList, currentWord)
        val examplesLayoutManager = LinearLayoutManager(this)
        examplesLayoutManager.setOrientation(RecyclerView.VERTICAL)
        exampleRecycler.layoutManager = examplesLayoutManager
        exampleRecycler.isNestedScrollingEnabled = false
        exampleRecycler.adapter = exampleAdapter
        exampleLayout.visibility = View.VISIBLE
    }

    /**
     * Hides both the entry and the list and shows the no-result view, as the request error path
     * needs.
     */
    fun showErr() {
        doctLayout.visibility = View.GONE
        wordLayout.visibility = View.GONE
        noDoctView.visibility = View.VISIBLE
    }

    /**
     * Must run after historyAdapter is created, because the association listener is registered
     * through historyAdapter?.setListener and would be silently skipped if the adapter were null.
     */
    private fun setListener() {
        backButton.setOnClickListener { view ->
            Tracker.onClick(view)
            finish()
        }
        shareButton.setOnClickListener { view ->
            Tracker.onClick(view)
            ShareUtils.shareUrlMessage(this, currentWord, transType)
        }
        inputClean.setOnClickListener { view ->
            Tracker.onClick(view)
            // setText("") already clears currentWord through onTextChanged; the direct assignment
            // and setRemmend call also cover a box that was already empty, where the watcher
            // returns early.
            inputEdit.setText("")
            currentWord = ""
            setRemmend("")
        }
        // Touching the box reopens the list for the current query; returning false lets the
        // EditText still handle the touch, so the cursor and keyboard work.
        inputEdit.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                setRemmend(currentWord)
            }
            false
        }
        inputEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            // s is the text before the edit, so this runs when typing into an empty box and shows
            // history just before onTextChanged switches to suggestions.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (TextUtils.isEmpty(s)) {
                    setRemmend(s.toString())
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Text equal to currentWord is ignored, which stops programmatic setText with the
                // current word, as in onCreate and item selection, from starting a suggestion
                // fetch.
                if (TextUtils.equals(s, currentWord)) {
                    return
                }
                currentWord = s.toString()
                if (TextUtils.isEmpty(s)) {
                    inputClean.visibility = View.GONE
                } else {
                    inputClean.visibility = View.VISIBLE
                }
                setRemmend(s.toString())
            }
        })
        // On the keyboard search action the trimmed text becomes the query, and the direction is
        // chosen by SdkUtil.isHaveChinese before requesting; the box itself keeps its untrimmed
        // text.
        inputEdit.setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                currentWord = inputEdit.text.trim().toString()
                transType = if (SdkUtil.isHaveChinese(currentWord)) ZHEN else ENZH
                requestDict()
                return@setOnEditorActionListener true
            }
            false
        }
        autoComplete.setListener(object : SuggestionFetcher.SuggestionListener {
            override fun onSuggestions(
                prefix: String,
                completeResults: ArrayList<InputAssociation>,
                searchType: String
            ) {
                // Show the suggestions in reverse order and drop the last two when there are more than two
                Collections.reverse(completeResults)
                // Example: [a, b, c, d, e] reversed is [e, d, c, b, a], and removing the last two
                // leaves [e, d, c]; lists of one or two are kept whole.
                if (completeResults.size > 2) {
                    completeResults.removeAt(completeResults.size - 1)
                    completeResults.removeAt(completeResults.size - 1)
                }
                historyAdapter?.updateData(completeResults, prefix)
            }

            // No results clears the list while still passing the prefix to the adapter.
            override fun onNoResults(prefix: String, searchType: String?) {
                historyAdapter?.updateData(null, prefix)
            }
        })

        historyAdapter?.setListener(object : AssociationAdapter2.AssociationListener {
            // Selecting a suggestion or history item looks it up directly; transType is not
            // recomputed here, so the lookup uses the direction last set, and any type stored with
            // a history entry is not applied.
            override fun onItemSelected(item: String?) {
                currentWord = item
                inputEdit.setText(currentWord)
                requestDict()
            }
        })

        wordsRemove.setOnClickListener { view ->
            Tracker.onClick(view)
            // Clearing history asks for confirmation first; confirming removes the preference and
            // empties the shown list.
            val builder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.dialog)
            builder.setMessage(getString(R.string.areYouSureClearAll))
            builder.setPositiveButton(getString(R.string.confirm)) { _, _ ->
                PreferenceHelper.remove(this, SEARCH_HISTORY)
                historyAdapter!!.updateData(null, currentWord)
            }
            builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            builder.show()
        }

        wordBookButton.setOnClickListener { view ->
            Tracker.onClick(view)
            // Disabled on tap to block repeat taps while the add or remove request runs.
            wordBookButton.isEnabled = false
            if (wordAddHelper == null) {
                wordAddHelper =
                    WordbookManager(this, WordbookCallback(this))
            }
            // isAdded chooses the action: remove by the stored newWordId, or add currentWord with
            // its direction.
            if (wordBookButton.isAdded()) {
                val helper = wordAddHelper
                helper?.removeWord(newWordId)
            } else {
                val helper = wordAddHelper
                helper?.addWordFromDict(currentWord, transType)
            }
        }
    }

    /**
     * Relays wordbook results back to the activity: onAdded stores the new id so a later tap can
     * remove it, onRemoved flips the button back, and onChecked does nothing.
     */
    private class WordbookCallback(
        private val activity: DictionaryActivity
    ) : WordbookManager.WordbookListener {
        override fun onChecked(wordExists: Boolean, word: String?) {

        }

        override fun onAdded(newWord: NewWord) {
            activity.newWordId = newWord.getId()
            activity.wordBookButton.setAdded(true, true)
        }

        override fun onRemoved() {
            activity.wordBookButton.setAdded(false, true)
        }

    }

    /**
     * A new speaker is created for each tap, with the given button animated while it speaks.
     */
    private fun speakEnGb(text: String, readButton: ReadAloudButton) {
        val ttsManager = MicrosoftTtsSpeaker(this)
        ttsManager.requestEnGbSynthesize(text, createSpeakerListener(readButton))
    }

    /**
     * Both callbacks post to runOnUiThread before touching the button, so they may be called from
     * any thread: play when speech begins, stop when it completes.
     */
    private fun createSpeakerListener(readButton: ReadAloudButton): SynthesizerListener {
        return object : SynthesizerListener {
            override fun onCompleted() {
                runOnUiThread {
                    readButton.stop()
                }
            }

            override fun onSpeakBegin() {
                runOnUiThread {
                    readButton.play()
                }
            }
        }
    }
}
