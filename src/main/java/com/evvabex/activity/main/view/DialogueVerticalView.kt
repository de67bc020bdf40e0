/*
 * Shows the translation history as a list with the newest entry at position 0, above a
 * CustomInputView that takes typed, voice, photo and clipboard input. Typed or suggested text goes
 * through handleInputText. That method either sends the URL to the host or a web page, or inserts
 * an empty placeholder at index 0 of the shared TranslationHistory list. It then calls updateItems
 * so the adapter shows the new row, and asks EvvaBex to translate, keyed by the placeholder's
 * time. The history list is changed in place and shared with the adapter, and the row being read
 * aloud is kept as the adapter's selected position. The host must assign onEventListener before
 * any input, voice or permission callback runs.
 */
package com.evvabex.activity.main.view

import app.adapter2.DelegateAdapter
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.adapter.AssociationAdapter
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.DictionaryActivity
import com.evvabex.activity.activity.EditStyleActivity
import com.evvabex.activity.activity.LoginWindowActivity
import com.evvabex.activity.activity.SplashModeActivity
import com.evvabex.activity.activity.TextVoiceSetActivity
import com.evvabex.activity.activity.TranslationComparisonPopWindowActivity
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.activity.WebContainerActivity
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive
import com.evvabex.activity.interpreter.entity.SpeakText
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.session.TextWords
import com.evvabex.activity.interpreter.translator.MakeFuriganaCallback
import com.evvabex.activity.interpreter.translator.SplashModeTranslateCallback
import com.evvabex.activity.interpreter.translator.Translator
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.main.popwindow.EditOriginalWindow
import com.evvabex.activity.main.popwindow.TranslationSettingWindow
import com.evvabex.activity.model.CLanguage
import com.evvabex.activity.model.Information
import com.evvabex.activity.ocr.activity.PhotoActivity
import com.evvabex.activity.ocr.activity.PictureTranslationActivity
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.DialogueSetManager
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PermissionCollector
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.TextHelper
import com.evvabex.activity.utils.TranslationConfigLoader
import com.evvabex.activity.utils.InformationFactory
import com.evvabex.activity.utils.TranslationHistory
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.CLinearLayoutManager
import com.evvabex.activity.view.CustomInputView
import com.evvabex.activity.view.DialogueTipsBar
import com.evvabex.activity.view.InputAssociationView
import popup.LanguageDirectionPopup2
import popup.ThemeSwitchPopup
import popup.VipTipPopup
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject
import app.dialogue.ItemPopupMenu
import app.dialogue.PhoneticTranslationWindow
import com.evvabex.activity.utils.ThemeManager

/**
 * 对话竖版视图
 */
class DialogueVerticalView(context: Context) : ConstraintLayout(context), View.OnClickListener {

    /**
     * Set by setHomeTitle. updateBanner loads the banner only while this is true; otherwise it
     * hides the banner and reports false to the host.
     */
    private var isHomeTitleShown = false

    /**
     * Only updateBanner checks isInitialized. handleInputText, the voice clicks and onOpenDocument
     * call it directly, so the host has to set it right after construction.
     */
    lateinit var onEventListener: DialogueEventListener

    /**
     * Rewritten on every onScrolled call with the layout manager's first visible position.
     */
    private var firstVisiblePosition = 0
    /**
     * Tracks keyboard visibility as reported through onKeyboardVisibilityChanged, not the edit
     * text's focus. hideKeyboard and onRecyclerTouch do nothing while it is false.
     */
    private var isInputFocused = false
    /**
     * Becomes true when a drag starts while the list is already at the end of its scroll range. It
     * is cleared when scrolling goes idle or when onScrolled sees dy < 0.
     */
    private var isScrollLocked = false
    /**
     * Holds the languageModeKey last pushed to the input view, so updateLanguages rewrites the
     * labels only when the pair changes. It starts null, so the first call always writes them.
     */
    private var lastLanguagePair: String? = null
    /**
     * Assigned in initView after inflation. Every later use goes through a safe call, so nothing
     * happens if the layout lacks the view.
     */
    private var inputView: CustomInputView? = null

    /**
     * Callbacks to the host. onInputSubmitted receives PDF and document URLs. onHomeTitleChanged
     * receives banner visibility. onPermissionRequired receives request code 10001 or 10002, and
     * the host answers 10002 through onPermissionGranted.
     */
    interface DialogueEventListener {
        fun onInputSubmitted(text: String)
        fun onHomeTitleChanged(isHome: Boolean)
        fun onPermissionRequired(code: Int)
    }

    /**
     * Non-null from the time showPhoneticTranslationWindow builds a window until that window's
     * dismiss callback clears it. canExit and onXiaoyiReceive read it.
     */
    var phoneticTranslationWindow: PhoneticTranslationWindow? = null
    /**
     * These lazy lookups would fail before the layout is inflated. init calls initView first, and
     * initView inflates before touching mainRecyclerview, so every later access finds its view.
     */
    private val dialogueBanner by lazy { findViewById<OperationBannerView>(R.id.dialogue_banner) }
    private val dialogueInputAssociation by lazy { findViewById<InputAssociationView>(R.id.dialogue_input_association_list) }
    private val dialogueToast by lazy { findViewById<DialogueTipsBar>(R.id.dialogue_toat) }
    private val mainRecyclerview by lazy { findViewById<RecyclerView>(R.id.main_recyclerview) }

    /** 标题栏 */
    private val titleIv by lazy { findViewById<TextView>(R.id.title_iv) }
    /**
     * Its icon mirrors the theme mode, set by updateDarkButtonState.
     */
    private val toDarkButton: ImageView by lazy { findViewById(R.id.to_dark_button) }
    private val toHorizontalButton: ImageView by lazy { findViewById(R.id.to_horizontal_button) }

    /**
     * Shared settings singleton. It gates furigana in showJapaneseKana and reports display changes
     * to refresh through consumeSettingsChanged.
     */
    val dialogueSetManager: DialogueSetManager = DialogueSetManager.getInstance()
    /**
     * Property initializers run before the init block below, so the adapter and its listener exist
     * by the time initView attaches them.
     */
    private val recyclerAdapter = DelegateAdapter(context, null, getMainRecyclerAdapter())
    /**
     * Built with true as its third argument, and stackFromEnd is set in initView. Position 0,
     * where new rows are inserted, is the target of every "scroll to latest" call.
     */
    private val layoutManager: LinearLayoutManager = CLinearLayoutManager(context, RecyclerView.VERTICAL, true)
    /**
     * A user drag, or a touch while the keyboard is up, clears this. When the keyboard then hides,
     * onKeyboardVisibilityChanged skips its scroll once and sets this back to true.
     */
    private var isAutoScrollEnabled: Boolean = true

    /**
     * The cast requires this view to be created with an Activity context. onEdited only copies
     * text into the input, while send clears the input and translates, ignoring empty text.
     */
    private val editOriginalWindow by lazy {
        EditOriginalWindow.newInstance(context as Activity, object : EditOriginalWindow.OnEditListener {
            override fun onEdited(text: String?) {
                inputView?.setEditText(text ?: "")
            }

            override fun send(text: String) {
                if (!TextUtils.isEmpty(text)) {
                    inputView?.setEditText("")
                    handleInputText(text)
                }
            }
        })
    }

    /**
     * Created once, with its menu listener replaced on every long press, so each callback sees the
     * holder and item of the latest press.
     */
    private val itemPopUpWindow by lazy { ItemPopupMenu(context as Activity) }

    /**
     * initView must run before initListeners, because the listeners attach to inputView, which
     * initView assigns. keepScreenOn keeps the display awake while this view is shown.
     */
    init {
        initView()
        initListeners()
        keepScreenOn = true
    }

    /**
     * Builds the row callbacks for the adapter. It is called during recyclerAdapter's initializer,
     * but the callbacks resolve lazy views and singletons only when a row is touched.
     */
    private fun getMainRecyclerAdapter(): DelegateAdapter.DelegateListener {
        return object : DelegateAdapter.DelegateListener {
            /**
             * Hides the keyboard and the suggestion list, then rebinds the popup menu to this row
             * before showing it.
             */
            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, item: Information, index: Int) {

                KeyboardUtils2.hideKeyboard(context)
                try {
                    dialogueInputAssociation.hideResults()

                    //点击事件
                    itemPopUpWindow.setMenuListener(object : ItemPopupMenu.ItemMenuListener() {
                        override fun onDelete() {
                            // Position is looked up at tap time: rows are not rebound when others
                            // are inserted or deleted, so the index they were bound with may be stale.
                            val currentPosition = getHolderPosition(holder)
                            // The position is checked against the history size so a stale or -1
                            // position removes nothing. The adapter row goes first, and then the
                            // history entry is deleted by the item object rather than by index.
                            if (currentPosition > -1 && currentPosition < TranslationHistory.getInstance().items.size) {
                                recyclerAdapter.removeItem(currentPosition)
                                TranslationHistory.getInstance().deleteItem(item)
                            }
                        }

                        // Only pre-fills the input with the row's source text; nothing is sent
                        // until the user presses send.
                        override fun onEditOriginal() {
                            //移至输入框，编辑一下再翻
                            if (item.translateData != null) {
                                inputView?.setEditText(item.translateData!!.inputText)
                            }
                        }

                        // words_position is the holder's current position from getHolderPosition,
                        // which can be -1 when neither the RecyclerView nor the tag can supply
                        // one.
                        override fun onSplashMode() {
                            val intent = Intent(context, SplashModeActivity::class.java)
                            intent.putExtra("words_position", getHolderPosition(holder))
                            context.startActivity(intent)


                            // Failure to build the tracking payload is only printed, so it never
                            // blocks opening the activity.
                            try {
                                val eventParams = JSONObject()
                                eventParams.put("enter","long_press_enter")

                                DataTrackingUtil.trackEventObject("enter_full_screen_translation",eventParams)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                        // Uses the Information the menu passes in, not the captured item, and does
                        // nothing when it or its translateData is null.
                        override fun onAiMode(information: Information?) {
                            if (information != null && information.translateData != null){
                                val activity = context as Activity
                                val intent = Intent(activity, TranslationComparisonPopWindowActivity::class.java)
                                intent.putExtra("content", information.translateData?.inputText)
                                intent.putExtra("translate", information.translateData?.translateText)
                                intent.putExtra("transType", information.translateData?.transType)
                                intent.putExtra("model", information.translateData?.aiModelValue)
                                context.startActivity(intent)
                            }
                        }

                        // VIP users get a tracking event and EditStyleActivity with the row's text
                        // and source language. Other users see VipTipPopup, whose next opens the
                        // VIP center.
                        override fun onEditStyle() {
                            if (UserManager.getInstance().isVip) {
                                try {
                                    val eventParams = JSONObject()
                                    eventParams.put("from","text_translation")
                                    DataTrackingUtil.trackEventObject("enter_debug_translation_style",eventParams)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                val intent = Intent(context, EditStyleActivity::class.java)
                                intent.putExtra("originalText", item.translateData?.inputText)
                                intent.putExtra("inputLanguage", item.translateData?.inputLanguage)
                                val inputLanguage = LanguageManager.getInstance().getLanguageByCode(item.translateData?.inputLanguage)
                                val transLanguage = LanguageManager.getInstance().getLanguageByCode(item.translateData?.translateLanguage)
                                // This switches the global language direction to the row's pair,
                                // and only when both codes resolve. Example: a row stored as ja to
                                // en sets the app-wide mode to ja to en before the style editor
                                // opens.
                                if (inputLanguage != null && transLanguage != null) {
                                    LanguageManager.getInstance().setLanguageMode(inputLanguage, transLanguage)
                                }
                                // The current session style is attached only when one is set, so
                                // the editor can start from it.
                                if (null != AppSession.getInstance().textStyle) {
                                    intent.putExtra("style", AppSession.getInstance().textStyle)
                                }
                                context.startActivity(intent)
                            } else {
                                VipTipPopup(context, object : VipTipPopup.VipTipListener {
                                    override fun next() {
                                        val intent = Intent(context, VIPCenterActivity::class.java)
                                        context.startActivity(intent)
                                    }

                                    override fun close() {}
                                }).show()
                            }

                        }

                        // Marks the row as the speaking item, redrawing the old and new rows,
                        // before handing text, language and translateValue to EvvaBex to speak.
                        override fun onRead(text: String?, language: String?, translateValue: String?) {
                            val currentPosition = getHolderPosition(holder)
                            if (currentPosition > -1 && currentPosition < TranslationHistory.getInstance().items.size) {
                                selectSpeakingItem(currentPosition)
                                EvvaBex.getInstance().speakText(text, language, translateValue)
                            }
                        }

                    })
                    // Anchored to this view and to the pressed row's view. The final true is
                    // passed through unchanged.
                    itemPopUpWindow.show(this@DialogueVerticalView, view, item, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.e(e.message)
                }
            }

            /**
             * Uses only getChildAdapterPosition, with no tag fallback. A detached row yields -1
             * and fails the range check.
             */
            override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder) {
                val currentPosition = mainRecyclerview.getChildAdapterPosition(holder.itemView)
                if (currentPosition > -1 && currentPosition < TranslationHistory.getInstance().items.size) {
                    selectSpeakingItem(currentPosition)
                }
            }

            /**
             * Dispatches on the history item's type. Type 4 opens the web container as
             * "index_input" and tracks it. Type 6 opens it as "card_click". Type 7 opens the
             * dictionary. Type 8 opens the web page with no type extra. Type 12 opens picture
             * translation. Other types do nothing, and any exception is swallowed.
             */
            override fun onItemContentClick(view: View, holder: RecyclerView.ViewHolder) {
                try {
                    val currentPosition = mainRecyclerview.getChildAdapterPosition(holder.itemView)

                    if (currentPosition >= 0 && currentPosition < TranslationHistory.getInstance().items.size) {
                        val type = TranslationHistory.getInstance().items[currentPosition].type
                        // The keyboard is hidden for every type in range, including types that
                        // then open nothing.
                        hideKeyboard()

                        if (type == 4) {
                            val blogUrl = TranslationHistory.getInstance().items[currentPosition].imageTextData.url

                            val intent = Intent(context, WebContainerActivity::class.java)
                            intent.putExtra("web_url", blogUrl)
                            intent.putExtra("type", "index_input")
                            DataTrackingUtil.trackWebTranslation("home_direct_input", blogUrl)
                            (context as Activity).startActivity(intent)

                        } else if (type == 6) {
                            val url = TranslationHistory.getInstance().items[currentPosition].imageTextData.url

                            val intent = Intent(context, WebContainerActivity::class.java)
                            intent.putExtra("web_url", url)
                            // Inside this branch the type is always 6, so the extra is always
                            // "card_click".
                            if (type == 6) {
                                intent.putExtra("type", "card_click")
                            } else {
                                intent.putExtra("type", "index_input")
                                DataTrackingUtil.trackWebTranslation("home_direct_input", url)
                            }
                            (context as Activity).startActivity(intent)

                        } else if (type == 7) {
                            // Does nothing when the item has no dictionaryData.
                            TranslationHistory.getInstance().items[currentPosition].dictionaryData?.let { dictData ->
                                DictionaryActivity.start(context, dictData.item, dictData.transType)
                            }
                        }
                        else if (type == 8) {

                            val url = TranslationHistory.getInstance().items[currentPosition].imageTextData.url

                            val intent = Intent(context, WebContainerActivity::class.java)
                            intent.putExtra("web_url", url)
                            (context as Activity).startActivity(intent)
                        }
                        else if (type == 12){
                            val intent = Intent(context, PictureTranslationActivity::class.java)
                            // The item is identified by its time as a string. Request code 133
                            // matches the photo button, so the host handles both results in one
                            // place.
                            intent.putExtra("information_id", "${TranslationHistory.getInstance().items[currentPosition].time}")
                            (context as Activity).startActivityForResult(intent, 133)
                        }
                    }
                } catch (e: Exception) {
                }
            }

        }
    }

    /**
     * Prefers the RecyclerView's adapter position. When that is NO_POSITION, it falls back to an
     * Int stored under R.id.tag_adapter_position, and returns NO_POSITION (-1) if the tag is
     * missing or not an Int.
     */
    fun getHolderPosition(holder: RecyclerView.ViewHolder): Int {
        val pos = mainRecyclerview.getChildAdapterPosition(holder.itemView)
        return if (pos != RecyclerView.NO_POSITION) {
            pos
        } else {
            (holder.itemView.getTag(R.id.tag_adapter_position) as? Int) ?: RecyclerView.NO_POSITION
        }
    }

    /**
     * Inflates into this layout. stackFromEnd makes a short list sit against the end next to the
     * input. Change animations are turned off so the frequent notifyItemChanged calls redraw rows
     * without a cross-fade. The cast assumes the default item animator.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.dialogue_vertical_view, this)
        layoutManager.stackFromEnd = true
        mainRecyclerview.layoutManager = layoutManager
        mainRecyclerview.adapter = recyclerAdapter
        (mainRecyclerview.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        inputView = findViewById<CustomInputView>(R.id.portrait_edittext)
        updateDarkButton()
    }

    /**
     * Marks an item's evaluated flag as 10 under the type rules below, redraws that row and
     * scrolls to the newest entry. Callers must ensure position is within list; updateItems passes
     * 1 only when the list has at least two items.
     */
    private fun refreshItemAt(list: List<Information>, position: Int) {
        // Example with position 1: a type 3 row with evaluated 0 becomes 10, while a type 3 row
        // with evaluated 2 is left alone. For types 1, 6, 7 and 8 the check reads
        // list[1].evaluated, so a type 1 row at index 1 becomes 10 unless it already holds 2.
        // Other types are only redrawn.
        val type = list[position].type
        if ((type == 3 || type == 5) && list[position].evaluated == 0
            || (type == 1 || type == 6 || type == 7 || type == 8) && list[1].evaluated != 2
        ) {
            list[position].evaluated = 10
        }
        recyclerAdapter.notifyItemChanged(position)
        // The scroll is posted 100 ms later, after the changed row has been requested to redraw.
        scrollToLatest(100L)
    }

    private fun updateDarkButton() {
        updateDarkButtonState(toDarkButton)
    }

    /**
     * Every click is reported to Tracker first. All three theme callbacks only redraw the icon,
     * because the popup itself applies the mode. Language ids open the picker on the first side,
     * except dialogue_language2. After any click the suggestion list is hidden.
     */
    override fun onClick(v: View) {
        Tracker.onClick(v)
        when (v.id) {
            R.id.to_dark_button -> {
                val listener = object : ThemeSwitchPopup.ThemeCallback {
                    override fun onDark() {
                        updateDarkButton()
                    }

                    override fun onLight() {
                        updateDarkButton()
                    }

                    override fun onSystem() {
                        updateDarkButton()
                    }
                }
                ThemeSwitchPopup(context, listener).show(toDarkButton)
            }
            R.id.to_horizontal_button -> {
                hideKeyboard()
                val intent = Intent(context, TextVoiceSetActivity::class.java)
                context.startActivity(intent)
            }
            R.id.dialogue_language1 -> showLanguagePicker(true)
            R.id.dialogue_language2 -> showLanguagePicker(false)
            R.id.dialogue_language_layout -> showLanguagePicker(true)
        }
        dialogueInputAssociation.hideResults()
    }

    /**
     * Position 0 is the newest row, so this always targets the latest entry after delay
     * milliseconds.
     */
    private fun scrollToLatest(delay: Long) {
        postDelayed({ mainRecyclerview.smoothScrollToPosition(0) }, delay)
    }

    /**
     * Smooth animated scroll on the next frame.
     */
    fun smoothScrollToLatest() {
        post { mainRecyclerview.smoothScrollToPosition(0) }
    }

    /**
     * Instant jump on the next frame, with no animation.
     */
    fun scrollToTop() {
        post { mainRecyclerview.scrollToPosition(0) }
    }

    /**
     * Every mode except AIMODEL needs a logged-in user, and without one the login window opens
     * instead. STYLE becomes PUBLIC_STYLE when the session style is official. Example: an official
     * style gives extra "type" = PUBLIC_STYLE, while a custom style keeps STYLE.
     */
    fun openTranslationSetting(type: CustomInputView.InputMode) {
        if (type != CustomInputView.InputMode.AIMODEL &&
            UserManager.getInstance().userInfo == null
        ) {
            val intent = Intent(context, LoginWindowActivity::class.java)
            (context as Activity).startActivity(intent)
            return
        }
        val intent = Intent(context, TranslationSettingWindow::class.java)
        if (type == CustomInputView.InputMode.STYLE) {
            val translationStyle = AppSession.getInstance().textStyle
            if (translationStyle != null && translationStyle.isOfficial) {
                intent.putExtra("type", CustomInputView.InputMode.PUBLIC_STYLE)
            } else {
                intent.putExtra("type", type)
            }
        } else {
            intent.putExtra("type", type)
        }
        context.startActivity(intent)
    }

    /**
     * isFirst picks which side the popup opens on. After a selection the global mode is set first
     * and then updateLanguages relabels, so the labels change only when the pair key changes.
     */
    private fun showLanguagePicker(isFirst: Boolean) {
        val activity = context as Activity
        val listener = object : LanguageDirectionPopup2.LanguagesSelectedListener {
            override fun onLanguagesSelected(sourceLanguage: CLanguage, targetLanguage: CLanguage) {
                LanguageManager.getInstance().setLanguageMode(sourceLanguage, targetLanguage)
                updateLanguages()
            }
        }
        LanguageDirectionPopup2(activity, 0, listener).showWithStoredLanguages(isFirst)
    }

    // 处理输入文字翻译
    private fun handleInputText(untrimmedInput: String) {
        try {
            if (SdkUtil.isURL(untrimmedInput)) {
                // Only these two exact casings go to the host, so ".Pdf" takes the web page path.
                if (untrimmedInput.endsWith(".pdf") || untrimmedInput.endsWith(".PDF")) {
                    onEventListener.onInputSubmitted(untrimmedInput)
                } else {
                    // addUrlInformation returns the list handed to updateItems, which assumes the
                    // new entry is at index 0.
                    val tempList = (TranslationHistory.getInstance().addUrlInformation(untrimmedInput))
                    updateItems(tempList)
                    val intent = Intent(context, WebContainerActivity::class.java)
                    intent.putExtra("web_url", untrimmedInput)
                    intent.putExtra("type", "index_input")
                    (context as Activity).startActivity(intent)
                    DataTrackingUtil.trackWebTranslation("home_direct_input", untrimmedInput)
                }
            } else {
                // The placeholder goes into the live history list and the adapter before transText
                // runs, and its time is the only link to it passed to the translator.
                val emptyInformation = InformationFactory.createEmptyInformation()
                val list = (TranslationHistory.getInstance().items)
                list.add(0, emptyInformation)
                updateItems(TranslationHistory.getInstance().items)
                EvvaBex.getInstance().transText(untrimmedInput, emptyInformation.time)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 日本字标注假名
     */
    fun showJapaneseKana(items: List<Information?>?) {
        // Items are skipped unless they are type 1 with translateData. Input text and translated
        // text are each requested separately, only when that side's language is "ja" and its
        // furigana field is still null. A null field therefore means "not fetched yet", and any
        // call before a response arrives sends another request.
        if (items.isNullOrEmpty() || !dialogueSetManager.isShowJapaneseKana()) {
            return
        }
        Logger.d("DialogueVerticalView showJapaneseKana, size=${items.size}")
        for (item in items) {
            val translateData = item?.translateData ?: continue
            if (item.type != 1) continue
            val inputText = translateData.inputText
            if (!inputText.isNullOrEmpty() && translateData.inputLanguage == "ja" && translateData.jpInputTextFurigana == null) {
                try {
                    Translator.getInstance().makeFurigana(inputText, object : MakeFuriganaCallback {
                        override fun onFailure(call: Call, e: Exception) {
                            Logger.d("DialogueVerticalView makeFurigana input failed: ${e.message}")
                        }

                        override fun onResponse(call: Call, result: String) {
                            translateData.jpInputTextFurigana = result
                            // post runs the redraw on the view's UI thread whatever thread the
                            // callback uses. The whole list is redrawn because the row's position
                            // is not tracked.
                            post { recyclerAdapter.notifyDataSetChanged() }
                        }
                    })
                } catch (e: Exception) {
                    Logger.d("DialogueVerticalView makeFurigana input error: ${e.message}")
                }
            }
            val translateText = translateData.translateText
            if (!translateText.isNullOrEmpty() && translateData.translateLanguage == "ja" && translateData.jpTranslateTextFurigana == null) {
                try {
                    Translator.getInstance().makeFurigana(translateText, object : MakeFuriganaCallback {
                        override fun onFailure(call: Call, e: Exception) {
                            Logger.d("DialogueVerticalView makeFurigana translate failed: ${e.message}")
                        }

                        override fun onResponse(call: Call, result: String) {
                            translateData.jpTranslateTextFurigana = result
                            post { recyclerAdapter.notifyDataSetChanged() }
                        }
                    })
                } catch (e: Exception) {
                    Logger.d("DialogueVerticalView makeFurigana translate error: ${e.message}")
                }
            }
        }
    }

    fun updateLanguages() {
        // Reads the current pair key from the global LanguageManager, so selections made anywhere
        // else also show up on the next call.
        val currentLanguage = LanguageManager.getInstance().languageModeKey
        if (!TextUtils.equals(currentLanguage, lastLanguagePair)) {
            lastLanguagePair = currentLanguage
            inputView?.setLangText(
                LanguageManager.getInstance().languageMode1.language_name,
                LanguageManager.getInstance().languageMode2.language_name
            )
        }
    }

    private fun sendInputText() {
        // Checks that the text is non-blank after trimming, but sends the original untrimmed text.
        // The input is cleared, unfocused and the keyboard hidden before translation starts.
        val inputText = inputView?.editText.toString()

        if (!TextUtils.isEmpty(inputText) && !TextUtils.isEmpty(inputText.trim())) {
            inputView?.setEditText("")
            inputView?.setEditTextFocus(false)
            KeyboardUtils2.hideKeyboard(inputView)
            // 处理输入文字翻译
            handleInputText(inputText)
        }
    }

    private fun initListeners() {
        toHorizontalButton.setOnClickListener(this)
        toDarkButton.setOnClickListener(this)

        inputView?.setEditTextWatcher(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Trims characters with code <= 32 from both ends by hand. Example: "  hi \n" moves
            // start from 0 to 2 and end from 5 to 3, giving "hi". "   " pushes start past end,
            // leaving an empty subSequence(3, 3). An empty string skips the loop, since end is -1.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val startIndex = 0
                val endIndex = s.toString().length - 1
                var matchStart = false
                var matchEnd = false
                var currentStart = startIndex
                var currentEnd = endIndex
                while (currentStart <= currentEnd) {

                    val char = if (!matchStart) {
                        s.toString()[currentStart]
                    } else {
                        s.toString()[currentEnd]
                    }

                    val isWhiteSpace: Boolean = char.code <= 32

                    if (!matchStart) {
                        matchStart = !isWhiteSpace
                        if (!matchStart) {
                            currentStart++
                        }
                    } else {
                        matchEnd = !isWhiteSpace
                        if (!matchEnd) {
                            currentEnd--
                        } else {
                            break
                        }
                    }
                }
                val trimmedText = s.toString().subSequence(currentStart, currentEnd + 1).toString()
                // Both branches show the send button and hide the input layout. Blank text gets
                // the disabled send icon and hides suggestions.
                if (TextUtils.isEmpty(trimmedText)) {
                    inputView?.setSendButVisibility(true)
                    inputView?.setInputLayoutVisibility(false)
                    dialogueInputAssociation.hideResults()
                    inputView?.setSendButIcon(R.drawable.icon_send_but)
                } else {
                    inputView?.setSendButVisibility(true)
                    inputView?.setInputLayoutVisibility(false)
                    inputView?.setSendButIcon(R.drawable.icon_send_but_enable)

                    // Suggestions are fetched only for the "zh2en" and "en2zh" keys, with the full
                    // untrimmed text. Other pairs show the raw text tagged "noData".
                    val languagePair = LanguageManager.getInstance().languageModeKey
                    if (TextUtils.equals(languagePair, "zh2en") || TextUtils.equals(
                            languagePair, "en2zh"
                        )
                    ) {
                        dialogueInputAssociation.requestAssociation(s.toString())
                    } else {
                        if (!TextUtils.isEmpty(inputView?.editText.toString())) {
                            dialogueInputAssociation.showResults(
                                inputView?.editText ?: "",
                                null,
                                "noData"
                            )
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Starting state before any focus: settings container and input layout shown, style and
        // send buttons hidden.
        inputView?.setTranslateSetContainerVisibility(true)
        inputView?.setStyleButVisibility(false)
        inputView?.setInputLayoutVisibility(true)
        inputView?.setSendButVisibility(false)
        inputView?.setEditTextHint(resources.getString(R.string.dialogue_input_hint))

        inputView?.setEditTextFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            Tracker.onFocusChange(v, hasFocus)
            // On focus, the send icon follows the text length, and a suggestion list already on
            // screen is left as it is. For zh/en pairs with text, suggestions are requested.
            // Otherwise, when the input is empty and the clipboard holds non-blank text, the
            // clipboard is offered tagged "clip".
            if (hasFocus) {
                inputView?.setInputLayoutVisibility(false)
                inputView?.setSendButVisibility(true)
                val length = inputView?.editText?.length ?: 0
                if (length == 0) {
                    inputView?.setSendButIcon(R.drawable.icon_send_but)
                } else {
                    inputView?.setSendButIcon(R.drawable.icon_send_but_enable)
                }
                if (dialogueInputAssociation.visibility == View.VISIBLE) {
                    return@OnFocusChangeListener
                }
                if (TextUtils.equals(
                        LanguageManager.getInstance().languageModeKey, "zh2en"
                    ) || TextUtils.equals(LanguageManager.getInstance().languageModeKey, "en2zh")
                ) {
                    if (!TextUtils.isEmpty(inputView?.editText.toString())) {
                        val text = inputView?.editText.toString()
                        dialogueInputAssociation.requestAssociation(text)
                        return@OnFocusChangeListener
                    }
                }

                val clipText = KeyboardUtils2.getClipboardText(context)!!
                if (!TextUtils.isEmpty(clipText.trim { it <= ' ' }) && TextUtils.isEmpty(inputView?.editText.toString())) {
                    dialogueInputAssociation.showResults(clipText, null, "clip")
                }
            } else {
                // On focus loss, the input layout returns, send hides, and suggestions close.
                inputView?.setInputLayoutVisibility(true)
                inputView?.setSendButVisibility(false)
                dialogueInputAssociation.hideResults()

            }
        })

        inputView?.setFocusBg(false)
        inputView?.setTranslateInputListener(object : CustomInputView.TranslateInputListener {
            override fun onSendClick() {
                sendInputText()
            }

            // Tracks the entry, then checks RECORD_AUDIO. If anything is denied, the host gets
            // 10002 and nothing opens until onPermissionGranted(10002) comes back.
            override fun onVoiceTypeClick() {
                val eventParams = JSONObject()
                eventParams.put("scenario","voice_translation")
                DataTrackingUtil.trackEventObject("enter_voice_translation",eventParams)

                val permissionHelper = PermissionChecker(context)
                val unGrantList = permissionHelper.getDeniedPermissions(*AppConstant.PERMISSION_ONLY_RECORD_AUDIO)
                if (unGrantList != null && unGrantList.isNotEmpty()) {
                    onEventListener.onPermissionRequired(10002)
                    return
                }
                PermissionCollector.setVoiceGranted(context)
                showPhoneticTranslationWindow()
            }

            // Only tracks and asks for permission with 10001. When permission is already granted
            // nothing more happens here, and onPermissionGranted ignores 10001.
            override fun onDialogVoiceTypeClick() {
                val eventParams = JSONObject()
                eventParams.put("scenario","dialogue_translation")
                DataTrackingUtil.trackEventObject("enter_voice_translation",eventParams)

                val permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    onEventListener.onPermissionRequired(10001)
                }
            }

            override fun onKeyboardClick() {
                inputView?.setVoiceTypeLayoutVisibility(false)
            }

            // Same check as onVoiceTypeClick but hides the keyboard first. It skips
            // setVoiceGranted because showPhoneticTranslationWindow records it anyway. Exceptions
            // are swallowed.
            override fun onVoiceClick() {
                try {
                    KeyboardUtils2.hideKeyboard(context)

                    val eventParams = JSONObject()
                    eventParams.put("scenario","voice_translation")
                    DataTrackingUtil.trackEventObject("enter_voice_translation",eventParams)

                    val permissionHelper = PermissionChecker(context)
                    val unGrantList = permissionHelper.getDeniedPermissions(*AppConstant.PERMISSION_ONLY_RECORD_AUDIO)
                    if (unGrantList != null && unGrantList.isNotEmpty()) {
                        onEventListener.onPermissionRequired(10002)
                        return
                    }
                    showPhoneticTranslationWindow()
                } catch (e: Exception) {
                }
            }

            // Uses request code 133, shared with type 12 rows, for the host's result handling.
            override fun onPhotoClick() {
                val intent = Intent(context, PhotoActivity::class.java)
                (context as Activity).startActivityForResult(intent, 133)
            }

            override fun onTypeClick(type: CustomInputView.InputMode) {
                openTranslationSetting(type)
            }

            override fun onLangClick() {
                showLanguagePicker(true)
            }
        })

        // onRecyclerTouch always returns false, so scrolling and row clicks still work.
        mainRecyclerview.setOnTouchListener { v, event ->
            onRecyclerTouch(v, event)
        }

        // 拖动列表时隐藏软键盘，停止滚动时加载更多
        mainRecyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A drag stops the next keyboard-hide scroll and closes the keyboard. Example:
                // extent 800 plus offset 1200 against range 2000 gives 2000 >= 2000, so the lock
                // is set.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) { // 检测到用户开始拖动
                    isAutoScrollEnabled = false
                    hideKeyboard()

                    //判断是否到底部
                    val extentHeight = recyclerView.computeVerticalScrollExtent()
                    val offSetY = recyclerView.computeVerticalScrollOffset()
                    val allHeight = recyclerView.computeVerticalScrollRange()
                    if (extentHeight + offSetY >= allHeight){
                        isScrollLocked = true
                    }
                }
                // Loads older history when the last visible position is within two of the end.
                // Example: with 20 items and last visible 18, 18 + 2 >= 20 triggers
                // loadMoreWithOffset. Its count of added rows is appended at the adapter's current
                // end.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { // 列表停止滚动
                    isScrollLocked = false

                    // 判断是否需要加载更多
                    if (layoutManager.findLastVisibleItemPosition() + 2 >= layoutManager.itemCount) {
                        val addCount = TranslationHistory.getInstance().loadMoreWithOffset()
                        if (addCount > 0) {
                            recyclerAdapter.updateRange(TranslationHistory.getInstance().items,recyclerAdapter.itemCount,addCount)
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (isScrollLocked) {
                    // Any scroll with negative dy releases the lock set at drag start.
                    if (dy < 0) {
                        isScrollLocked = false
                    }
                }
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            }
        })

        dialogueInputAssociation.initResultList(object : AssociationAdapter.InputAssociationListener {
            // Document URLs close suggestions and the keyboard, then go to the host just like a
            // typed PDF link.
            override fun onOpenDocument(url: String) {
                dialogueInputAssociation.hideResults()
                KeyboardUtils2.hideKeyboard(context)
                onEventListener.onInputSubmitted(url)
            }

            // Only fills the input; the user still has to press send.
            override fun onFillInput(fillText: String) {
                try {
                    inputView?.setEditText(fillText)
                } catch (ex: Exception) {
                }
            }

            // Translates the chosen text at once, skipping the input box.
            override fun onCopyText(copyText: String) {
                dialogueInputAssociation.hideResults()
                handleInputText(copyText)
            }

        })


    }

    /**
     * Called for every touch event, so suggestions close on any touch. On ACTION_DOWN with the
     * keyboard up, it also clears auto-scroll so the coming keyboard-hidden callback does not jump
     * back to the newest row.
     */
    private fun onRecyclerTouch(view: View, event: MotionEvent): Boolean {
        dialogueInputAssociation.hideResults()
        if (event.action == MotionEvent.ACTION_DOWN && isInputFocused) {
            isAutoScrollEnabled = false
            hideKeyboard()
        }
        // 返回 false 表示事件未被消耗，允许继续传播以支持RecyclerView的触摸事件处理
        return false
    }

    /**
     * Same placeholder flow as typed text, but with a SplashModeTranslateCallback keyed by the
     * same time. Each call bumps the voice recognition count first, and any exception is
     * swallowed.
     */
    private fun translateVoiceText(translateText: String) {
        try {
            PermissionCollector.incrementVoiceRecognizeCount(context)

            val emptyInformation = InformationFactory.createEmptyInformation()
            val time = emptyInformation.time
            val textWords = TextWords()
            textWords.source = translateText
            textWords.time = time

            val aiModel = AppSession.getInstance().textAiModel
            // aiType is set to 1 only when a session AI model exists and its glossaryEnable is
            // anything but 1. With no model, aiType is left as it is.
            if (null != aiModel && aiModel.glossaryEnable != 1) {
                //说明是disable状态,aiType传1
                textWords.aiType = 1
            }

            val list = (TranslationHistory.getInstance().items)
            list.add(0, emptyInformation)
            updateItems(TranslationHistory.getInstance().items)

            EvvaBex.getInstance().transText(translateText, time, SplashModeTranslateCallback(textWords,
                object : SplashModeTranslateCallback.TranslateListener {
                    override fun onTranslateResult(translateResult: TextWords?) {
                        // A null result does nothing. Otherwise the interpreter listener gets it,
                        // and unless voice mute mode is on, the translation is queued for speech
                        // right away.
                        if (null != translateResult) {
                            if (null != EvvaBex.getInstance().interpreterListener) {
                                EvvaBex.getInstance().interpreterListener.onTextTransResult(translateResult)
                            }
                            if (!EvvaBex.getInstance().isVoiceTransMuteMode) {
                                if (TranslationHistory.getInstance().items.size > 0) {
                                    // 朗读最新一条译文
                                    postDelayed({
                                        if (!EvvaBex.getInstance().isMuteMode(true)) {
                                            if (TranslationHistory.getInstance().items[0].translateData != null) {
                                                TranslationHistory.getInstance().items[0].translateData!!.read = 2
                                                selectSpeakingItem(0)
                                                EvvaBex.getInstance().setReplaySpeakIsStart(true)
                                            }
                                        }
                                    }, 1000)
                                }
                                EvvaBex.getInstance().speakQueue.offer(
                                    SpeakText(
                                        translateResult.translation, translateResult.targetlanguage, true
                                    )
                                )

                            }
                        }
                    }

                    // Errors are reported as an empty translation and followed by
                    // errorStatusCheck, but only when an interpreter listener exists.
                    override fun onTranslateError() {
                        if (null != EvvaBex.getInstance().interpreterListener) {
                            textWords.setTranslation("")
                            EvvaBex.getInstance().interpreterListener.onTextTransResult(textWords)
                            EvvaBex.getInstance().errorStatusCheck()
                        }
                    }

                }))
        } catch (e: Exception) {
        }
    }

    /**
     * DARK and LIGHT get their own icons, and every other mode gets the auto icon. If reading the
     * mode or the drawable fails, the auto icon is tried as a fallback and any second failure is
     * ignored.
     */
    private fun updateDarkButtonState(darkButton: ImageView) {
        try {
            val themeMode = ThemeManager.getInstance(context).themeMode
            val iconResId = when (themeMode) {
                ThemeManager.ThemeMode.DARK -> R.drawable.dark_set_night
                ThemeManager.ThemeMode.LIGHT -> R.drawable.dark_set_light
                else -> R.drawable.dark_set_auto
            }
            darkButton.setImageDrawable(ContextCompat.getDrawable(context, iconResId))
        } catch (e: Exception) {
            Logger.d("DialogueVerticalView updateDarkButton error: ${e.message}")
            try {
                darkButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dark_set_auto))
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Picking the current row only redraws it. Otherwise the previous row, if valid and with
     * translateData, gets read 0 and is redrawn, and then the new row is selected and redrawn.
     * Example: speaking 3, select 0 resets row 3 and redraws rows 3 and 0. The new row's read flag
     * is set by callers, not here.
     */
    fun selectSpeakingItem(currentSelection: Int) {
        try {
            if (currentSelection == getSpeakingItem()) {
                refreshItem(getSpeakingItem())
            } else {
                if (getSpeakingItem() > -1 && getSpeakingItem() < TranslationHistory.getInstance().items.size &&
                    TranslationHistory.getInstance().items[getSpeakingItem()].translateData != null
                ) {
                    TranslationHistory.getInstance().items[getSpeakingItem()].translateData!!.read = 0
                    refreshItem(getSpeakingItem())
                }
                setSpeakingItem(currentSelection)
                refreshItem(currentSelection)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Negative positions, including -1 for "none", are ignored. There is no upper bound check
     * here.
     */
    fun refreshItem(selection: Int) {
        if (selection >= 0) {
            recyclerAdapter.notifyItemChanged(selection)
        }
    }

    /**
     * Only the adapter is told here; this method does not touch TranslationHistory.
     */
    fun removeItem(position: Int) {
        if (position >= 0) {
            recyclerAdapter.removeItem(position)
        }
    }

    /**
     * Keyboard shown: scroll to newest after 300 ms. Keyboard hidden: unfocus the edit text and
     * scroll after 200 ms, unless a user touch cleared auto-scroll, in which case skip once and
     * set it back.
     */
    fun onKeyboardVisibilityChanged(visible: Boolean) {
        isInputFocused = visible
        if (visible) {
            scrollToLatest(300L)
            return
        }
        inputView?.setEditTextFocus(false)
        if (isAutoScrollEnabled) {
            scrollToLatest(200L)
            return
        }
        isAutoScrollEnabled = true
    }

    fun hideAssociation() {
        dialogueInputAssociation.hideResults()
    }

    /**
     * Only 10002 opens the voice window. Other codes, including 10001, are ignored.
     */
    fun onPermissionGranted(requestCode: Int) {
        if (requestCode == 10002) {
            showPhoneticTranslationWindow()
        }
    }

    /**
     * A refreshed history, whose flag is consumed here, replaces the adapter's items. Otherwise a
     * consumed settings change redraws all rows. Both paths add furigana, and in every case the
     * settings bar, theme icon and language labels are updated.
     */
    fun refresh() {
        val history = TranslationHistory.getInstance()
        if (history.isRefreshed) {
            history.isRefreshed = false
            recyclerAdapter.setItems(history.items)
            showJapaneseKana(history.items)
        } else if (dialogueSetManager.consumeSettingsChanged()) {
            Logger.d("DialogueVerticalView display setting changed, refresh list")
            recyclerAdapter.notifyDataSetChanged()
            showJapaneseKana(history.items)
        }
        updateTranslationSettings()
        updateDarkButton()
        updateLanguages()
    }

    /**
     * Draws from cached session state at once, then again after the loader succeeds. A failed load
     * leaves the first drawing.
     */
    fun refreshTranslationSettings() {
        TranslationConfigLoader.load(object : TranslationConfigLoader.LoadCallback {
            override fun onSuccess() {
                updateTranslationSettings()
            }
        })
        updateTranslationSettings()
    }

    /**
     * A null list still reaches the adapter, but furigana is skipped.
     */
    fun setItems(list: List<Information>?) {
        recyclerAdapter.setItems(list)
        if (list != null) {
            showJapaneseKana(list)
        }
    }

    /**
     * While the home title is shown, the banner loads and its visibility goes to the host.
     * Otherwise it is hidden and false is reported. Both paths check that the listener is set.
     */
    fun updateBanner() {
        if (isHomeTitleShown) {
            dialogueBanner.loadBanner { isVisible: Boolean ->
                if (::onEventListener.isInitialized) {
                    onEventListener.onHomeTitleChanged(isVisible)
                }
            }
            return
        }
        dialogueBanner.hideBanner()
        if (::onEventListener.isInitialized) {
            onEventListener.onHomeTitleChanged(false)
        }
    }

    /**
     * Any non-zero state ends the speaking highlight: read goes to 0, the row redraws, and the
     * selection becomes -1. State 0 is ignored, and an out-of-range or data-less row keeps its
     * selection.
     */
    fun onSpeakStateChanged(state: Int) {
        try {
            if (state != 0 && getSpeakingItem() >= 0) {
                if (getSpeakingItem() < TranslationHistory.getInstance().items.size &&
                    TranslationHistory.getInstance().items[getSpeakingItem()].translateData != null
                ) {
                    TranslationHistory.getInstance().items[getSpeakingItem()].translateData!!.read = 0
                    refreshItem(getSpeakingItem())
                    setSpeakingItem(-1)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The model icon falls back to an empty string when no AI model is set. The style shows the
     * session style's emoji and name, or the default style icon. The glossary shows the default
     * icon for non-VIP users or when no dictionary is set; otherwise the common dictionary icon
     * and the formatted custom dictionary name, either of which may be null.
     */
    fun updateTranslationSettings() {
        val glossaryIcon: Int = R.drawable.icon_setting_limit_glossary
        inputView?.setModelIcon(AppSession.getInstance().textAiModel?.modelIcon ?: "")
        val session = AppSession.getInstance()
        if (session.textStyle != null) {
            try {
                val emoji = session.textStyle?.emoji
                inputView?.setStyleText(null, emoji, session.textStyle?.name, true)
            } catch (e: Exception) {
            }
        } else {
            inputView?.setStyleText(R.drawable.icon_setting_limit_style, null, null, true)
        }
        if (UserManager.getInstance().isVip) {
            if (session.textCommonDict == null && session.textCustomDict == null) {
                inputView?.setGlossary(null, null, glossaryIcon, true)
            } else {
                val icon = session.textCommonDict?.icon
                val name = TextHelper.formatName(session.textCustomDict?.name1)
                inputView?.setGlossary(icon, name, null, true)
            }
        } else {
            inputView?.setGlossary(null, null, glossaryIcon, true)
        }
    }

    fun showTips(key: String) {
        // "network_status_bad" comes when a request failed for want of a network (NETWORK_DISABLED):
        // the bar's network-error state, which opens NetErrorActivity.
        if (key == "network_status_bad") {
            dialogueToast.showNetworkError()
            return
        }
        // Every other key, such as the interpreter mode keys from setInterpreterMode, is handed to
        // the tips bar unchanged.
        dialogueToast.showTip(key)
    }

    fun hideTips() {
        // Hides the bar directly without telling it, so it has no chance to cancel any pending
        // work of its own.
        dialogueToast.visibility = View.GONE
    }

    /**
     * Does nothing without an input view. The window is anchored to the input view, and recognized
     * text goes through translateVoiceText. After 290 ms the list gets a 300 dp bottom margin,
     * then scrolls to the newest row 100 ms later so it stays visible above the window. Dismissal
     * clears the field, sets the scene to "text" and removes the margin.
     */
    fun showPhoneticTranslationWindow() {
        PermissionCollector.setVoiceGranted(context)
        if (inputView != null) {
            val activity = context as Activity
            val view = inputView!!
            val listener = object : PhoneticTranslationWindow.OnEventListener {
                override fun onTextRecognized(text: String) {
                    translateVoiceText(text)
                }

                override fun dismiss() {
                    phoneticTranslationWindow = null
                    EvvaBex.getInstance().setTransScene("text")
                    val params = mainRecyclerview.layoutParams as ConstraintLayout.LayoutParams
                    params.bottomMargin = 0
                    mainRecyclerview.layoutParams = params
                }
            }
            phoneticTranslationWindow = PhoneticTranslationWindow(activity, view, listener)
            postDelayed({
                val params = mainRecyclerview.layoutParams as ConstraintLayout.LayoutParams
                params.bottomMargin = DensityUtils.dp2px(context, 300.0f)
                mainRecyclerview.layoutParams = params
                mainRecyclerview.postDelayed({ mainRecyclerview.smoothScrollToPosition(0) }, 100L)
            }, 290L)
        }
    }

    /**
     * Runs once: the welcome string is translated like typed input and then the flag is set, so
     * later calls do nothing.
     */
    fun showWelcomeText() {
        if (!EvvaBex.getInstance().isShowWelcomeText()) {
            val text = context.resources.getString(R.string.welcome_text_demo)
            handleInputText(text)
            EvvaBex.getInstance().setShowWelcomeText(true)
        }
    }

    /**
     * Refreshes index 1, adds kana, then tells the adapter a new item was added at the front.
     * Index 1 is refreshed only when the list has at least two items.
     */
    fun updateItems(datas: List<Information>) {
        try {
            // Exceptions anywhere in this sequence are swallowed, so a failed refresh leaves the
            // adapter as it was.
            if (datas.size > 1) refreshItemAt(datas, 1)
            showJapaneseKana(datas)
            recyclerAdapter.prependItems(datas)
        } catch (e: Exception) {
        }
    }

    fun updateItemsAt(datas: List<Information>, position: Int) {
        // The position rows added at the front (1, or 2 with a dictionary card) are inserted at 0;
        // the row that was first before them now sits at position.
        if (position > 0) {
            try {
                recyclerAdapter.updateRange(datas, 0, position)
                refreshItemAt(datas, position)
                showJapaneseKana(datas)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns false only while the voice window exists and is showing. A dismissed or never-opened
     * window allows exit.
     */
    fun canExit(): Boolean {
        val window = phoneticTranslationWindow
        if (window != null) {
            if (window.isShowing) {
                return false
            }
        }
        return true
    }

    /**
     * Posted to the UI thread, and the field is re-read there because the window may have been
     * dismissed in between. Null results and hidden windows are dropped.
     */
    fun onXiaoyiReceive(receive: CaiyunxiaoyiReceive?) {
        post {
            val window = phoneticTranslationWindow
            if (window != null && window.isShowing && receive != null) {
                phoneticTranslationWindow?.onResultReceived(receive)
            }
        }
    }

    /**
     * Hiding takes effect at once. Showing only records the flag, and the banner loads on the next
     * updateBanner.
     */
    fun setHomeTitle(isHome: Boolean) {
        isHomeTitleShown = isHome
        if (!isHome) {
            dialogueBanner.hideBanner()
        }
    }

    fun setInterpreterMode(mode: Int) {
        // Any mode other than INTERPRETER_ALTERNATE shows the simultaneous-mode tip.
        if (mode == AppConstant.INTERPRETER_ALTERNATE) {
            showTips("change_to_alernative_mode")
            return
        }
        showTips("change_to_simulatenous_mode")
    }

    fun setRecyclerViewData(list: List<Information>?) {
        setItems(list)
        smoothScrollToLatest()
    }

    fun hideKeyboard() {
        // Only asks to hide when the keyboard was last reported visible.
        if (isInputFocused) {
            KeyboardUtils2.hideKeyboard(context)
        }
    }

    /**
     * The speaking row lives in the adapter's selection, and -1 means none. Callers redraw the
     * affected rows themselves.
     */
    fun setSpeakingItem(item: Int) {
        recyclerAdapter.setSelectedPosition(item)
    }

    fun getSpeakingItem(): Int {
        return recyclerAdapter.selectedPosition
    }

}
