/*
 * Hosts an AI question-and-answer panel over a web page. It loads the stored conversation history
 * and the suggested questions for the current page id, sends typed, suggested or quoted questions
 * through DocChatManager, and renders each streamed answer in a list laid out in reverse. All of
 * these steps share chatMessages: index 0 is a blank placeholder drawn at the bottom, the newest
 * answer sits at index 1 with its question at index 2, and older history is appended after them.
 * Boolean flags (chating, questionAccepted, quotingQuestions, haveChatQuestion) decide which
 * buttons, tips and panels show, and the WebTranslateCallback methods drive page switches, parsing
 * progress and reopening. A page id must be set through resetPage, onPageRefresh or setPageId
 * before anything can be sent, because sendQuestion returns early on an empty id.
 */
package com.evvabex.activity.view.webtranslate

import app.adapter.ChatAdapter
import app.adapter.ChatQuestionAdapter
import app.adapter.ChatQuestionAdapter2
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.ChatDosageActivity
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.model.AiChat
import com.evvabex.activity.model.AiChatMessage
import com.evvabex.activity.model.AiChatMeta
import com.evvabex.activity.model.AiChatMetaContext
import com.evvabex.activity.model.ChatQuestion
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView
import com.google.gson.Gson
import app.core.AppInitializer
import com.evvabex.activity.view.ItemSpaceDecoration
import app.network.DocChatManager
import app.network.JsonUtils
import app.network.RawApiClient
import org.json.JSONObject
import java.util.Locale

/**
 * Implements WebTranslateLayoutV2.WebTranslateCallback so the owning layout can forward page,
 * quote and parsing events to this view; each of those overrides only delegates to a public method
 * further down.
 */
class WebChatView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), WebTranslateLayoutV2.WebTranslateCallback {

    companion object

    //判断键盘是否弹起
    private var keyboardShow = false
    //是否首次显示重解析提示
    var chatReparsingFirst = true
    //是否已获取推荐问题
    private var haveChatQuestion = false
    //是否正在发送问题
    private var chating = false
    //问题是否被接受
    private var questionAccepted = false
    //是否已打开购买页面
    private var dosageRequested = false
    //是否正在引用提问
    private var quotingQuestions = false
    //聊天列表是否正在滑动
    private var chatRecyclerviewScrolling = false
    //判断键盘弹起的高度阈值
    private var keyHeight = ScreenUtils.getScreenHeight(context) * 2 / 3 + DensityUtils.dp2px(context, 20f)
    //当前页面的pageId
    private var pageId: String? = ""
    //当前页面的url
    private var webUrl: String? = ""
    //提问历史记录页码
    private var chatHistoryPage = 1
    //滑动时记录的列表位置
    private var scrollOffset = 0
    //提问推荐列表
    private var chatQuestions: ArrayList<ChatQuestion> = ArrayList()
    //提问列表的布局管理
    private val chatLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
    //提问列表内容
    private val chatMessages = ArrayList<AiChat>()
    //AI提问的适配器
    private val chatAdapter: ChatAdapter by lazy {
        // The reply callback resends an item's text as a new question without collapsing the
        // suggestion panel (hide is false). It does this only while the page-parsing progress
        // layout is hidden, and shows a toast instead while parsing is shown.
        ChatAdapter(context, "", chatMessages, object : ChatAdapter.ReplyListener {
            override fun onReply(text: String) {
                if (webChatProgressLayout.visibility != View.VISIBLE) {
                    sendQuestion(text, false)
                    return
                }
                ToastUtils.showToast(context, "\u91cd\u65b0\u7406\u89e3\u7f51\u9875\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
            }
        })
    }
    //提问推荐的适配器
    private var cueWordAdapter: ChatQuestionAdapter? = null
    /**
     * Receives close and reparse events. It may be null, so every call goes through a safe call.
     */
    private var onEventListener: OnEventListener? = null

    //聊天内容列表 - 背景
    private lateinit var chatListBg: View
    //提问Group,包含在内的View均不显示
    private lateinit var chatListGroup: Group
    //提问列表
    private lateinit var chatRecyclerView: RecyclerView
    //提问列表 - 收回按钮
    private lateinit var chatListRetractBt: ImageView
    //提问列表 - 顶部布局
    private lateinit var chatListTitleLayout: View
    //输入框
    private lateinit var chatEdittext: EditText
    //输入框Group,包含在内的View均不显示
    private lateinit var chatEdittextGroup: Group
    //输入框内的按钮：送信，停止
    private lateinit var chatRightBt: ImageView
    //输入框内的按钮：提问推荐
    private lateinit var chatCuewordBt: ImageView
    //输入框内的按钮：重新解析
    private lateinit var chatReparsingBt: ImageView
    //重解析提示框
    private lateinit var chatReparsingTips: DrawableTextView
    //提问引用
    private lateinit var chatQuotedTv: TextView
    //提问推荐列表
    private lateinit var chatCuewordLayout: ConstraintLayout
    //提问推荐列表 - Tab
    private lateinit var chatCuewordRecyclerViewTab: RecyclerView
    //提问推荐列表 - 推荐问题列表
    private lateinit var chatCuewordRecyclerView: RecyclerView
    //提问推荐列表 - 关闭
    private lateinit var chatCuewordClose: ImageView
    //聊天内容 - 状态提示框
    private lateinit var chatStatusTips: FrameLayout
    //聊天内容 - 状态提示内容
    private lateinit var chatStatusTipsTv: DrawableTextView
    //聊天内容 - 状态提示右边内容
    private lateinit var chatStatusTipsRightBt: ImageView
    //聊天内容 - 解析状态框
    private lateinit var webChatProgressLayout: ConstraintLayout
    //聊天内容 - 解析进度条
    private lateinit var chatProgressbar: ProgressBar
    //聊天内容 - 解析状态内容
    private lateinit var chatProgressTv: TextView
    //聊天内容 - 额度不足
    private lateinit var chatQuotaNotEnoughGroup: Group
    //聊天内容 - 额度不足内容
    private lateinit var chatQuotaNotEnoughTv: TextView
    //聊天内容 - 额度不足-按钮
    private lateinit var chatQuotaNotEnoughBt: TextView

    init {
        // The flag is read under the same preference key that chatReparsingTipsVisible writes
        // false to, so the reparse tip shows at most once while that preference keeps its value.
        chatReparsingFirst = PreferenceHelper.get(context, "isChatReparsingFirst", true) as Boolean
        // The placeholder is added before initViews attaches the adapter, so position 0 exists
        // from the first layout. Every fixed index used later (1 for the newest answer, 2 for its
        // question) counts this item.
        chatMessages.add(AiChat("", 0, null, null, 0))
        initViews()
        initListeners()
    }

    /** 初始化控件 */
    private fun initViews() {
        // Inflating into this ConstraintLayout must come first, because every findViewById below
        // reads from the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.view_web_chat, this, true)
        chatListBg = findViewById(R.id.chat_list_bg)
        chatListGroup = findViewById(R.id.chat_list_group)
        chatRecyclerView = findViewById(R.id.chat_recyclerview)
        chatListRetractBt = findViewById(R.id.chat_list_retract_bt)
        chatListTitleLayout = findViewById(R.id.chat_list_title_layout)
        chatEdittext = findViewById(R.id.chat_edittext)
        chatEdittextGroup = findViewById(R.id.chat_edittext_group)
        chatRightBt = findViewById(R.id.chat_right_bt)
        chatCuewordBt = findViewById(R.id.chat_cueword_bt)
        chatReparsingBt = findViewById(R.id.chat_reparsing_bt)
        chatReparsingTips = findViewById(R.id.chat_reparsing_tips)
        chatQuotedTv = findViewById(R.id.chat_quoted_tv)
        chatCuewordLayout = findViewById(R.id.chat_cueword_layout)
        chatCuewordRecyclerViewTab = findViewById(R.id.chat_cueword_recyclerview_tab)
        chatCuewordRecyclerView = findViewById(R.id.chat_cueword_recyclerview)
        chatCuewordClose = findViewById(R.id.chat_cueword_close)
        chatStatusTips = findViewById(R.id.chat_status_tips)
        chatStatusTipsTv = findViewById(R.id.chat_status_tips_tv)
        chatStatusTipsRightBt = findViewById(R.id.chat_status_tips_right_bt)
        webChatProgressLayout = findViewById(R.id.web_chat_progress_layout)
        chatProgressbar = findViewById(R.id.chat_progressbar)
        chatProgressTv = findViewById(R.id.chat_progress_tv)
        chatQuotaNotEnoughGroup = findViewById(R.id.chat_quota_notenough_group)
        chatQuotaNotEnoughTv = findViewById(R.id.chat_quota_notenough_tv)
        chatQuotaNotEnoughBt = findViewById(R.id.chat_quota_notenough_bt)
        // With reverse layout, position 0 is drawn at the bottom. Scrolling to 0 therefore shows
        // the newest messages, and higher positions hold older history further up.
        chatLayoutManager.setReverseLayout(true)
        chatRecyclerView.layoutManager = chatLayoutManager
        // Change animations are switched off so that the repeated notifyItemChanged calls made
        // while an answer streams redraw the item in place instead of cross-fading it. The cast is
        // nullable, so a list with no animator is skipped.
        val itemAnimator = chatRecyclerView.itemAnimator as SimpleItemAnimator?
        itemAnimator?.setSupportsChangeAnimations(false)
        chatRecyclerView.adapter = chatAdapter
        chatCuewordRecyclerView.layoutManager = LinearLayoutManager(context)
        val spacing = resources.getDimensionPixelSize(R.dimen.bottom_spacing)
        chatCuewordRecyclerView.addItemDecoration(ItemSpaceDecoration(spacing))
        //支持滑动
        chatQuotedTv.movementMethod = ScrollingMovementMethod.getInstance()
    }

    /** 设置监听 */
    private fun initListeners() {
        //关闭状态提示框
        chatStatusTipsRightBt.setOnClickListener {
            Tracker.onClick(it)
            chatStatusTips.visibility = View.GONE
        }
        //关闭提问推荐列表
        chatCuewordClose.setOnClickListener {
            Tracker.onClick(it)
            // If the panel is open, closing goes through hideCuewordPanel, which leaves a pending
            // quote visible. If the panel is already hidden, the same button drops the quote
            // entirely by clearing quotingQuestions and hiding the quote view.
            if (chatCuewordLayout.visibility == View.VISIBLE) {
                hideCuewordPanel()
            } else {
                quotingQuestions = false
                chatQuotedTv.visibility = View.GONE
                chatCuewordLayout.visibility = View.GONE
            }
        }
        //聊天列表的背景
        chatListBg.setOnClickListener {
            Tracker.onClick(it)
            onChatListHidden()
        }
        //提问推荐
        chatCuewordBt.setOnClickListener {
            Tracker.onClick(it)
            if (chatCuewordLayout.visibility == View.VISIBLE) {
                hideCuewordPanel()
            } else {
                // The panel opens only while no answer is in progress and the input is enabled.
                // The status tip is hidden first so the two are never shown at once.
                if (!chating && chatEdittext.isEnabled) {
                    chatStatusTips.visibility = View.GONE
                    showCuewordPanel()
                }
            }
        }
        //额度不足-按钮
        chatQuotaNotEnoughBt.setOnClickListener {
            Tracker.onClick(it)
            openChatPurchase()
        }
        chatEdittext.setOnFocusChangeListener { v, hasFocus ->
            Tracker.onFocusChange(v, hasFocus)
            // Gaining focus also refreshes the send icon so it matches the current text. Losing
            // focus only restores the normal background.
            if (hasFocus) {
                chatEdittext.setBackgroundResource(R.drawable.chat_edittext_bd_focus)
                updateSendButton()
            } else {
                chatEdittext.setBackgroundResource(R.drawable.chat_edittext_bd)
            }
        }
        chatEdittext.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // While an answer streams, the right button shows the stop icon, so text changes
                // must not overwrite it. Example: "  " trims to empty and gets the disabled icon;
                // 201 characters shows the over-limit tip and the disabled icon; "hi" hides the
                // parsing progress layout and enables the icon. The length check counts the
                // untrimmed text.
                if (!chating) {
                    val input = chatEdittext.text.toString()
                    if (TextUtils.isEmpty(input.trim())) {
                        chatRightBt.setImageResource(R.drawable.send_unenable)
                    } else if (input.length > 200) {
                        //字数大于200时，提示
                        showStatusTip(context.getString(R.string.question_character_exceeds), true)
                        chatRightBt.setImageResource(R.drawable.send_unenable)
                    } else {
                        webChatProgressLayout.visibility = View.GONE
                        chatRightBt.setImageResource(R.drawable.send)
                    }
                }
            }
        })
        //输入框的发送或停止按钮
        chatRightBt.setOnClickListener {
            Tracker.onClick(it)
            try {
                // The same button stops or sends, depending on chating. Stopping cancels the
                // DocChatManager call and clears chating. Input stays locked with a disabled icon
                // while the parsing progress layout is visible; otherwise it is re-enabled and the
                // icon follows the text.
                if (chating) {
                    //停止回答
                    DocChatManager.cancelCall()
                    chating = false
                    if (webChatProgressLayout.visibility == View.VISIBLE) {
                        chatRightBt.setImageResource(R.drawable.send_unenable)
                    } else {
                        setInputEnabled(true)
                        updateSendButton()
                    }
                    // Once the question has been accepted, index 1 holds the bot item of the pair
                    // being answered. Its status goes back to 0, the same value onStart gives the
                    // previous newest answer.
                    if (questionAccepted) {
                        //收回的提问需要重新答案状态
                        chatMessages[1].status = 0
                        chatAdapter.notifyItemChanged(1)
                    }
                    DataTrackingUtil.trackSimpleEvent("stop_answer")
                } else {
                    // Only trimmed, non-blank text from an enabled input is sent. hide is false,
                    // so onStart clears the typed text once the question is accepted.
                    val input = chatEdittext.text.toString().trim()
                    if (chatEdittext.isEnabled && !TextUtils.isEmpty(input)) {
                        sendQuestion(input, false)
                    }
                }
            } catch (e: Exception) {
            }
        }
        //提问内容列表的滑动监听
        chatRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // In a reverse list the last visible position is the topmost, oldest item on
                // screen, so this value measures how close the user is to the end of the loaded
                // history.
                scrollOffset = chatLayoutManager.findLastVisibleItemPosition()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //滑动停止
                    chatRecyclerviewScrolling = false
                    //离底部差2个对象时，开始加载历史
                    if (scrollOffset + 2 >= chatLayoutManager.getItemCount()) {
                        // Example: with 20 items loaded and position 18 last visible, 18 + 2 >=
                        // 20, so the next page loads. A chatHistoryPage of -1 means there are no
                        // more pages, and nothing is requested.
                        if (chatHistoryPage > 0) {
                            getChatHistory()
                        }
                    }
                } else {
                    // Any state other than idle marks the list as scrolling. The send callbacks
                    // check this flag so they do not jump the list while the user is moving it.
                    chatRecyclerviewScrolling = true
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        //滑动时，关闭键盘
                        KeyboardUtils2.hideKeyboard(context)
                    }
                }
            }
        })
        //收回提问列表
        chatListRetractBt.setOnClickListener {
            Tracker.onClick(it)
            onChatListHidden()
        }
        //重新解析
        chatReparsingBt.setOnClickListener {
            Tracker.onClick(it)
            // Reparsing hides the reparse button and tip, collapses the suggestions and locks the
            // input. The send icon changes only when not chatting, so a running answer keeps its
            // stop icon. onReparse then passes the request to the listener.
            chatReparsingTips.visibility = View.GONE
            chatReparsingBt.visibility = View.GONE
            hideCuewordPanel()
            setInputEnabled(false)
            if (!chating) {
                chatRightBt.setImageResource(R.drawable.send_unenable)
            }
            onQuestionSent(0)
            onEventListener?.onReparse()
        }
        // A view height below keyHeight is taken as the soft keyboard being up. keyHeight is two
        // thirds of the screen height plus 20dp. Example: a 2400px screen at density 3 gives 1600
        // + 60 = 1660, so any height under 1660 counts as keyboard shown.
        addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (height < keyHeight) {
                //键盘弹出
                if (!keyboardShow) {
                    // keyboardShow makes each open or close act once instead of on every layout
                    // pass. The 200 ms delay lets the list settle before it scrolls to the newest
                    // message.
                    keyboardShow = true
                    //延长等待列表排序完成
                    postDelayed({ chatRecyclerView.smoothScrollToPosition(0) }, 200)
                }
            } else {
                //键盘收回
                if (keyboardShow) {
                    keyboardShow = false
                    // Clearing focus when the keyboard closes makes the focus listener swap the
                    // input back to its unfocused background.
                    chatEdittext.clearFocus()
                }
            }
        }
    }

    /**
     * Switches the input, its background and the suggestion icon together. The send icon is left
     * to the callers, because it depends on chating and on the text.
     */
    private fun setInputEnabled(enabled: Boolean) {
        chatEdittext.isEnabled = enabled
        if (enabled) {
            chatEdittext.setBackgroundResource(R.drawable.chat_edittext_bd)
            chatCuewordBt.setImageResource(R.drawable.cueword)
        } else {
            chatEdittext.setBackgroundResource(R.drawable.chat_edittext_bd_unenable)
            chatCuewordBt.setImageResource(R.drawable.cueword_unenable)
        }
    }

    /**
     * Uses the same rule as the text watcher but without the over-limit tip: blank text or more
     * than 200 characters gives the disabled icon, anything else the send icon. Any exception is
     * swallowed.
     */
    private fun updateSendButton() {
        try {
            val input = chatEdittext.text.toString()
            if (TextUtils.isEmpty(input.trim()) || input.length > 200) {
                chatRightBt.setImageResource(R.drawable.send_unenable)
            } else {
                chatRightBt.setImageResource(R.drawable.send)
            }
        } catch (e: Exception) {
        }
    }

    private fun initCuewordPanel() {
        // Called after each suggestion fetch, once chatQuestions has been replaced, so the tab
        // adapter and the question adapter are both built over the new list.
        chatCuewordRecyclerViewTab.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        chatCuewordRecyclerViewTab.adapter = ChatQuestionAdapter2(context, chatQuestions,
            object : ChatQuestionAdapter2.OnQuestionClickListener {
                override fun onQuestionClick(question: ChatQuestion) {
                    // Selection matches by type, so every category with the clicked type is marked
                    // selected. The tab list is then refreshed, and the question list switches to
                    // the clicked category's questions.
                    for (i in chatQuestions.indices) {
                        chatQuestions[i].isSelect = (chatQuestions[i].type == question.type)
                    }
                    chatCuewordRecyclerViewTab.adapter?.notifyDataSetChanged()
                    cueWordAdapter?.setItems(question.questions)
                }
            })
        // The first category, when one arrived, is preselected in getChatQuestions, so its
        // questions are shown first.
        val initialQuestions = chatQuestions.getOrNull(0)?.questions ?: ArrayList()
        cueWordAdapter = ChatQuestionAdapter(context, initialQuestions,
            object : ChatQuestionAdapter.QuestionClickListener {
                override fun onQuestionClick(question: String) {
                    // The quote flag is cleared before sending, so a suggested question goes out
                    // without the quoted text. hide is true, so onStart leaves the typed input in
                    // place.
                    quotingQuestions = false
                    sendQuestion(question, true)
                }
            })
        chatCuewordRecyclerView.adapter = cueWordAdapter
    }

    // ======================== 数据加载 ========================

    /** 获取提问历史记录 */
    fun getChatHistory() {
        // Loads the page's conversation history one page at a time. chatHistoryPage holds the next
        // page to fetch, and -1 stops paging; the scroll listener checks it before calling again.
        DocChatManager.loadConversationHistory(pageId, chatHistoryPage, object : DocChatManager.ChatHistoryListener {
            override fun onLoaded(history: MutableList<AiChat>, hasMore: Boolean) {
                if (hasMore) {
                    chatHistoryPage++
                } else {
                    chatHistoryPage = -1
                }
                //库中数据不包含添加的空白项，若为首次加载，在第一条添加时间
                if (chatMessages.size <= 1 && history[0].created_at > 0) {
                    history.add(0, AiChat("time", history[0].created_at, null, null, 0))
                }
                // Appending puts older history after the newest pair, and the reverse layout draws
                // it above that pair.
                chatMessages.addAll(history)
                notifyChatRange(chatMessages.size - history.size, history.size)
            }

            override fun onFailed() {
                // If loading fails before any history exists, a greeting text from the remote
                // config, when one is set, is inserted as a bot item at index 1. Paging is stopped
                // in either case.
                if (chatMessages.size <= 1) {
                    val initialText = JsonUtils.getString(AppInitializer.remoteConfig, "doc_conversation_initial_text")
                    if (!TextUtils.isEmpty(initialText)) {
                        chatMessages.add(1, AiChat("bot", 0, AiChatMessage("text", initialText!!), null, 0))
                        notifyChatRange(1, 1)
                    }
                }
                chatHistoryPage = -1
            }
        })
    }

    /**
     * Several items are reported as one range insertion; otherwise a single insertion at start is
     * reported.
     */
    private fun notifyChatRange(start: Int, count: Int) {
        if (count > 1) {
            chatAdapter.notifyItemRangeInserted(start, count)
        } else {
            chatAdapter.notifyItemInserted(start)
        }
    }

    /** 获取推荐问题 */
    fun getChatQuestions() {
        RawApiClient.getWithCode(UrlManager.getInstance().getPageUrl(pageId.toString()) + "/conversation/prepared_questions?user_id=" + UserManager.getInstance().getUserId(), object : RawApiClient.StatusCallback() {
            override fun onSuccess(json: JSONObject?) {
                super.onSuccess(json)
            }
        })
        // Suggestions come from the scene config, keyed by the lowercased system language code.
        // The category at index 0 is preselected, which is the list initCuewordPanel shows first.
        RawApiClient.getWithCode(UrlManager.getInstance().chatSceneUrl, object : RawApiClient.StatusCallback() {
            override fun onSuccess(json: JSONObject?) {
                super.onSuccess(json)
                val code = KeyboardUtils2.getSystemLanguage(context)
                val responseStr = JsonUtils.getJSONArray(json, code.lowercase(Locale.getDefault()))
                chatQuestions = ArrayList()
                for (i in 0 until responseStr.length()) {
                    val questionJson: JSONObject = responseStr.getJSONObject(i)
                    val chatQuestion = Gson().fromJson(questionJson.toString(), ChatQuestion::class.java)
                    if (i == 0) {
                        chatQuestion.isSelect = true
                    }
                    chatQuestions.add(chatQuestion)
                }
                // The first category whose type is "AIGeneration" gets its questions from a
                // request for this page, and they are appended to that category when the response
                // arrives. The loop stops at the first match.
                for (i in chatQuestions.indices) {
                    if (chatQuestions[i].type == "AIGeneration") {
                        val index = i
                        RawApiClient.getWithCode(UrlManager.getInstance().getPageUrl(pageId.toString()) + "/conversation/prepared_questions?user_id=" + UserManager.getInstance().getUserId(), object : RawApiClient.StatusCallback() {
                            override fun onSuccess(json: JSONObject?) {
                                super.onSuccess(json)
                                val questions = JsonUtils.getJSONArray(json, "questions")
                                for (j in 0 until questions.length()) {
                                    val s: String = questions.getString(j)
                                    chatQuestions[index].questions.add(s)
                                }
                            }
                        })
                        break
                    }
                }

                initCuewordPanel()
                // haveChatQuestion is set before showCuewordPanel is called, because that method
                // does nothing while the flag is false. The panel opens on its own only on the
                // first fetch, when no quote is pending, the chat list is visible and the list
                // holds exactly two items, such as the placeholder plus the time or greeting item.
                if (!haveChatQuestion) {
                    haveChatQuestion = true
                    //首次获取到推荐问题时，自动展示
                    if (!quotingQuestions && chatListGroup.visibility == View.VISIBLE) {
                        if (chatMessages.size == 2) {
                            showCuewordPanel()
                        }
                    }
                }
                // The suggestion button becomes visible after any successful fetch.
                chatCuewordBt.visibility = View.VISIBLE
            }
        })
    }

    // ======================== 发送问题 ========================

    /**
     * 发送问题
     * @param question 提问内容
     * @param hide 是否需要收起推荐问题列表
     */
    private fun sendQuestion(question: String, hide: Boolean) {
        // TextUtils.isEmpty is also true for null, so after this check the pageId!! below cannot
        // throw.
        if (TextUtils.isEmpty(pageId)) {
            return
        }
        // From here the UI stays locked until a callback ends the exchange: input disabled, stop
        // icon shown. questionAccepted is reset so the failure callbacks know whether the question
        // and answer pair was added.
        chating = true
        KeyboardUtils2.hideKeyboard(context)
        hideCuewordPanel()
        setInputEnabled(false)
        chatRightBt.setImageResource(R.drawable.chat_stop)
        questionAccepted = false
        chatStatusTips.visibility = View.GONE
        // The quote is read when the question is sent. onStart reads the quote view again to build
        // the message meta.
        val quoted = if (quotingQuestions) chatQuotedTv.text.toString() else ""

        DocChatManager.sendWebMessage(webUrl, pageId!!, question, quoted, hide,
            object : DocChatManager.ChatMessageListener {
                override fun onStart() {
                    //问题被接受
                    questionAccepted = true
                    if (!hide) {
                        chatEdittext.setText("")
                    }
                    // The previous newest answer at index 1 goes back to status 0 before the new
                    // pair pushes it down.
                    if (chatMessages.size > 1) {
                        chatMessages[1].status = 0
                        chatAdapter.notifyItemChanged(1)
                    }
                    //拼装meta
                    var meta: AiChatMeta? = null
                    if (quotingQuestions) {
                        val quoted = chatQuotedTv.text.toString()
                        val metaContext = AiChatMetaContext("text", quoted)
                        meta = AiChatMeta(metaContext, 0)
                        //引用单向生效
                        quotingQuestions = false
                        chatQuotedTv.visibility = View.GONE
                        chatCuewordLayout.visibility = View.GONE
                    }
                    //添加提问与回答
                    val userTime = System.currentTimeMillis()
                    val userMessage = AiChatMessage("text", question)
                    val userChat = AiChat("user", userTime, userMessage, meta, 5)
                    val botTime = System.currentTimeMillis()
                    val botMessage = AiChatMessage("text", "")
                    val botChat = AiChat("bot", botTime, botMessage, null, 5)
                    // Inserting the user item at 1 and then the bot item at 1 leaves the bot at
                    // index 1 and the question at index 2. The answer is therefore drawn under its
                    // question, next to the placeholder. Both items start at status 5.
                    chatMessages.add(1, userChat)
                    chatMessages.add(1, botChat)
                    notifyChatRange(1, 2)
                    // The 100 ms delay lets the insertion lay out first, and the jump is skipped
                    // while the user is scrolling.
                    chatRecyclerView.postDelayed({
                        try {
                            if (!chatRecyclerviewScrolling) {
                                chatRecyclerView.scrollToPosition(0)
                            }
                        } catch (e: Exception) {
                        }
                    }, 100)
                }

                override fun onChunk(content: String) {
                    // Chunks that arrive after the stop button has cleared chating are ignored.
                    if (chating) {
                        try {
                            // On the first chunk both items of the pair move to status 1 and the
                            // list jumps to the newest item. Every chunk replaces the bot body
                            // with the content passed in.
                            if (chatMessages[1].status != 1) {
                                chatRecyclerView.scrollToPosition(0)
                                chatMessages[2].status = 1
                                chatMessages[1].status = 1
                            }
                            chatMessages[1].message?.body = content
                            // The change notification and the scroll are posted to the list's
                            // message queue instead of running inline.
                            chatRecyclerView.post {
                                try {
                                    chatAdapter.notifyItemChanged(1)
                                    if (!chatRecyclerviewScrolling) {
                                        chatRecyclerView.smoothScrollToPosition(0)
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }

                override fun onRejected() {
                    // A rejection shows the quota group. The pair is removed only if it was added.
                    // VIP users get the offer to buy an extra package, and others the offer to
                    // activate membership. The input is then re-enabled.
                    chating = false
                    try {
                        if (questionAccepted) {
                            try {
                                chatMessages.removeAt(1)
                                chatMessages.removeAt(1)
                                chatAdapter.notifyItemRangeRemoved(1, 2)
                            } catch (e: Exception) {
                            }
                        }
                        chatQuotaNotEnoughGroup.visibility = View.VISIBLE
                        if (UserManager.getInstance().isVip()) {
                            chatQuotaNotEnoughBt.setText(R.string.purchase_additional_packages)
                            chatQuotaNotEnoughTv.setText(R.string.question_quota_depleted_purchase_additional_continue)
                        } else {
                            chatQuotaNotEnoughBt.setText(R.string.activate_membership)
                            chatQuotaNotEnoughTv.setText(R.string.question_quota_depleted_activate_membership)
                        }
                        setInputEnabled(true)
                        updateSendButton()
                        postDelayed({
                            if (!chatRecyclerviewScrolling) {
                                chatRecyclerView.smoothScrollToPosition(0)
                            }
                        }, 100)
                    } catch (e: Exception) {
                    }
                }

                override fun onNotFound() {
                    // If the pair was added, updateAnswerStatus(3) marks the question and drops
                    // the empty answer. A tip with the violation text then appears.
                    if (questionAccepted) {
                        updateAnswerStatus(3)
                    }
                    chating = false
                    setInputEnabled(true)
                    chatRightBt.setImageResource(R.drawable.send)
                    showStatusTip(context.getString(R.string.ai_chat_violation), true)
                }

                override fun onError(retry: Boolean) {
                    chating = false
                    try {
                        // For a retryable error, an added pair becomes a question with status 2
                        // and no answer. A question that was never accepted shows the
                        // sending-failed tip instead.
                        if (retry) {
                            if (questionAccepted) {
                                updateAnswerStatus(2)
                            } else {
                                showStatusTip(context.getString(R.string.sending_failed), true)
                            }
                        } else {
                            // A non-retryable failure marks both items of the latest pair with
                            // status 4 once the pair was added.
                            if (questionAccepted) {
                                chatMessages[2].status = 4
                                chatMessages[1].status = 4
                                chatAdapter.notifyItemRangeChanged(1, 2)
                            }
                        }
                    } catch (e: Exception) {
                    }
                    // Input stays locked while the parsing progress layout is visible; otherwise
                    // it is re-enabled and the icon follows the text.
                    if (webChatProgressLayout.visibility != View.VISIBLE) {
                        setInputEnabled(true)
                        updateSendButton()
                    } else {
                        chatRightBt.setImageResource(R.drawable.send_unenable)
                    }
                    if (!chatRecyclerviewScrolling) {
                        chatRecyclerView.smoothScrollToPosition(0)
                    }
                }
            })
    }

    /**
     * Marks the question at index 2 with the given status, then removes the bot item at index 1,
     * after which the question moves to index 1. Setting the status before the removal matters,
     * because removing shifts every index above 1 down by one.
     */
    private fun updateAnswerStatus(status: Int) {
        try {
            chatMessages[2].status = status
            chatAdapter.notifyItemChanged(2)
            chatMessages.removeAt(1)
            chatAdapter.notifyItemRemoved(1)
        } catch (e: Exception) {
        }
    }

    /** 打开购买 */
    private fun openChatPurchase() {
        // Records that a purchase page was opened. VIP users go to ChatDosageActivity and everyone
        // else to VIPCenterActivity.
        dosageRequested = true
        if (UserManager.getInstance().isVip()) {
            context.startActivity(Intent(context, ChatDosageActivity::class.java))
        } else {
            //开通会员界面
            context.startActivity(Intent(context, VIPCenterActivity::class.java))
        }
    }

    private fun showCuewordPanel() {
        // Does nothing until suggestions have been fetched. The quote view is hidden while the
        // panel is shown.
        if (haveChatQuestion) {
            chatCuewordBt.setImageResource(R.drawable.cueword_showing)
            chatQuotedTv.visibility = View.GONE
            chatCuewordLayout.visibility = View.VISIBLE
        }
    }

    private fun hideCuewordPanel() {
        // A pending quote comes back into view when the panel closes. The suggestion icon is reset
        // in either case.
        if (quotingQuestions) {
            chatQuotedTv.visibility = View.VISIBLE
            chatCuewordLayout.visibility = View.GONE
        } else {
            chatCuewordLayout.visibility = View.GONE
        }
        chatCuewordBt.setImageResource(R.drawable.cueword)
    }

    /** 隐藏提问列表并通知监听 */
    fun onChatListHidden() {
        // The listener is told first, so onClose runs while the list is still visible.
        Logger.d("hideChatList-at WebChatView")
        onEventListener?.onClose()
        hideChatList()
    }

    fun hideChatList() {
        KeyboardUtils2.hideKeyboard(context)
        // context is cast to Activity to recolour the status bar, so this view needs an Activity
        // context or the cast throws.
        StatusBarUtil.setStatusBarColorRes(context as Activity, R.color.web_address_bar_container_bg)
        //背景 ； 输入框 ； 问题引用 ； 推荐问题 ； 提示框 ； 解析 ； 解析引导
        chatListGroup.visibility = View.GONE
        chatStatusTips.visibility = View.GONE
        chatEdittextGroup.visibility = View.GONE
        chatQuotedTv.visibility = View.GONE
        chatCuewordLayout.visibility = View.GONE
        chatQuotaNotEnoughGroup.visibility = View.GONE
        chatReparsingBt.visibility = View.GONE
        chatReparsingTips.visibility = View.GONE
        chatCuewordBt.visibility = View.GONE
        chatRightBt.visibility = View.GONE
        hideStatusTips()
    }

    // ======================== 公共 API ========================

    fun isChatListVisible(): Boolean {
        // When the list is showing, it is hidden through onChatListHidden and false is returned.
        // When it is already hidden, true is returned. One call therefore both reports the state
        // and closes the list.
        return if (chatListGroup.visibility == View.VISIBLE) {
            onChatListHidden()
            false
        } else {
            true
        }
    }

    fun onQuestionSent(translateMode: Int) {
    }

    /** 解析完成后加载历史与推荐问题 */
    fun onPageLoaded(auto: Boolean) {
        // Starts both loads. If the parsing progress layout is visible with progress above zero, a
        // completion tip appears, and tapping it opens the chat panel. Otherwise the progress
        // layout is hidden and the panel opens at once.
        getChatHistory()
        getChatQuestions()
        if (webChatProgressLayout.visibility == View.VISIBLE && chatProgressbar.progress > 0) {
            //显示完成解析的提示框
            showStatusTips(context.getString(R.string.web_parsing_complete_conversation), R.drawable.completed, false,
                View.OnClickListener {
                    Tracker.onClick(it)
                    hideStatusTips()
                    showChatPanel()
                })
        } else {
            webChatProgressLayout.visibility = View.GONE
            //显示提问列表
            showChatPanel()
        }
        //自动翻译需要将重解析按钮激活
        if (auto) {
            // The reparse button is only turned on here; it is not turned off when auto is false.
            chatReparsingBt.visibility = View.VISIBLE
        }
    }

    /** 点击解析时隐藏解析提示工具 */
    fun hideParsingProgress() {
        // Refetches suggestions and hides the parsing progress layout when parsing is started by
        // hand.
        getChatQuestions()
        webChatProgressLayout.visibility = View.GONE
    }

    /** 隐藏状态提示框 */
    fun hideStatusTips() {
        chatStatusTips.visibility = View.GONE
    }

    /** 显示状态提示框，利用红色背景来强调一些状态 */
    fun showStatusTips(content: String, resource: Int, red: Boolean, listener: View.OnClickListener?) {
        // A status tip replaces the parsing progress layout. Its content is parsed as HTML, and a
        // resource id of 0 or less removes the left icon.
        webChatProgressLayout.visibility = View.GONE
        chatStatusTipsTv.text = Html.fromHtml(content)
        if (resource > 0) {
            chatStatusTipsTv.setLeftDrawable(resource)
        } else {
            chatStatusTipsTv.setLeftDrawable(null)
        }
        if (red) {
            // Red tips use a fixed color; all others use the gradient drawable.
            chatStatusTips.setBackgroundColor(Color.parseColor("#F54E59"))
        } else {
            chatStatusTips.setBackgroundResource(R.drawable.green_gradient_bg)
        }
        chatStatusTips.visibility = View.VISIBLE
        //chatStatusTipsTv的点击即算作StatusTips的点击
        chatStatusTipsTv.setOnClickListener(listener)
    }

    fun showStatusTip(content: String, red: Boolean) {
        // Shows a text-only tip with no icon. Passing a null listener also clears the click action
        // left by an earlier tip.
        showStatusTips(content, 0, red, null)
    }

    /** 提示重解析提示框 */
    private fun chatReparsingTipsVisible() {
        chatReparsingFirst = false
        // Writing false to the preference makes this the only time the tip shows across launches.
        // Tapping the tip hides it.
        PreferenceHelper.put(context, "isChatReparsingFirst", false)
        chatReparsingTips.visibility = View.VISIBLE
        //手动隐藏提示
        chatReparsingTips.setOnClickListener {
            Tracker.onClick(it)
            chatReparsingTips.visibility = View.GONE
        }
    }

    /** 显示提问列表  */
    fun showChatPanel() {
        // Recolours the status bar for the open panel, with the same Activity cast as
        // hideChatList.
        StatusBarUtil.setStatusBarColorRes(context as Activity, R.color.chat_popwindow_statusbar)
        chatListGroup.visibility = View.VISIBLE
        chatStatusTips.visibility = View.GONE
        updateSendButton()
        chatEdittextGroup.visibility = View.VISIBLE
        try {
            // A pending quote reopens together with the suggestion panel.
            if (quotingQuestions) {
                chatQuotedTv.visibility = View.VISIBLE
                chatCuewordLayout.visibility = View.VISIBLE
            }
            if (haveChatQuestion) {
                chatCuewordBt.visibility = View.VISIBLE
                //自动展示提问推荐
                if (!quotingQuestions &&
                    TextUtils.isEmpty(chatEdittext.text.toString().trim()) &&
                    chatMessages.size <= 2) {
                    if (chatEdittext.isEnabled) {
                        showCuewordPanel()
                    }
                }
            } else {
                chatCuewordBt.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
        //等待Group显示之后，再滑动到底部
        postDelayed({ scrollToLatest() }, 100)
    }

    private fun scrollToLatest() {
        // After scrolling to the newest message, the one-time reparse tip appears if the reparse
        // button is showing.
        chatRecyclerView.smoothScrollToPosition(0)
        //重解析滑动底部时，提示重解析
        if (chatReparsingBt.visibility == View.VISIBLE && chatReparsingFirst) {
            chatReparsingTipsVisible()
        }
    }

    // ======================== 引用管理 ========================

    /** 设置提问时，需要先引用的文本 */
    fun setQuote(content: String) {
        // The quote is one-shot: onStart attaches it as meta to the next accepted question and
        // then clears the flag.
        quotingQuestions = true
        chatQuotedTv.text = content
    }

    // ======================== WebTranslateCallback 实现 ========================

    override fun onChatOpened() {
        showChatPanel()
    }

    override fun onChatTranslate(pageId: String?, url: String?) {
        // A new translation rebuilds the conversation for the new page.
        resetPage(pageId, url)
    }

    override fun onChatSend() {
        hideParsingProgress()
    }

    override fun onAutoTranslateChanged(auto: Boolean) {
        onPageLoaded(auto)
    }

    override fun onCancel() {
        webChatProgressLayout.visibility = View.GONE
    }

    override fun onDismiss() {
        hideStatusTips()
    }

    override fun onPageUrlChanged(pageId: String?, url: String?) {
        // A URL change keeps the conversation and only updates the page id and url.
        onPageRefresh(pageId, url)
    }

    override fun onQuoteText(content: String) {
        setQuote(content)
    }

    // ======================== Getter / Setter ========================

    fun isQuestionAccepted(): Boolean {
        return questionAccepted
    }

    fun setQuestionAccepted(questionAccepted: Boolean) {
        this.questionAccepted = questionAccepted
    }

    fun isChatRecyclerviewScrolling(): Boolean {
        return chatRecyclerviewScrolling
    }

    fun setChatRecyclerviewScrolling(chatRecyclerviewScrolling: Boolean) {
        this.chatRecyclerviewScrolling = chatRecyclerviewScrolling
    }

    fun getOnEventListener(): OnEventListener? {
        return onEventListener
    }

    fun setOnEventListener(onEventListener: OnEventListener?) {
        this.onEventListener = onEventListener
    }

    fun getHaveChatQuestion(): Boolean {
        return haveChatQuestion
    }

    fun setHaveChatQuestion(haveChatQuestion: Boolean) {
        this.haveChatQuestion = haveChatQuestion
    }

    fun getKeyHeight(): Int {
        return keyHeight
    }

    fun setKeyHeight(keyHeight: Int) {
        this.keyHeight = keyHeight
    }

    @JvmName("updateKeyboardShow")
    fun setKeyboardShow(keyboardShow: Boolean) {
        this.keyboardShow = keyboardShow
    }

    fun getPageId(): String? {
        return pageId
    }

    fun setPageId(pageId: String?) {
        this.pageId = pageId
    }

    fun getWebUrl(): String? {
        return webUrl
    }

    fun setWebUrl(webUrl: String?) {
        this.webUrl = webUrl
    }

    fun getChating(): Boolean {
        return chating
    }

    fun setChating(chating: Boolean) {
        this.chating = chating
    }

    fun isQuotingQuestions(): Boolean {
        return quotingQuestions
    }

    fun setQuotingQuestions(quotingQuestions: Boolean) {
        this.quotingQuestions = quotingQuestions
    }

    /** 页面刷新后，更新页面信息并显示重解析按钮 */
    fun onPageRefresh(pageId: String?, url: String?) {
        // Existing messages are kept. The reparse button, the first-time tip and the adapter's url
        // are updated only while the chat list is visible.
        this.pageId = pageId
        webUrl = url
        if (chatListGroup.visibility == View.VISIBLE) {
            chatReparsingBt.visibility = View.VISIBLE
            if (chatReparsingFirst) {
                chatReparsingTipsVisible()
            }
            chatAdapter.setUrl(webUrl ?: "")
        }
    }

    /** 刷新页面后，重建对话 */
    fun resetPage(pageId: String?, url: String?) {
        // Rebuilds an empty conversation: paging goes back to page 1, suggestions are marked
        // unfetched and the list shrinks to the placeholder. History and suggestions are not
        // reloaded here; onPageLoaded starts those loads.
        this.pageId = pageId
        webUrl = url
        chatHistoryPage = 1
        haveChatQuestion = false
        hideStatusTips()
        chatMessages.clear()
        chatMessages.add(AiChat("", 0, null, null, 0))
        chatAdapter.notifyDataSetChanged()
        chatAdapter.setUrl(webUrl ?: "")
    }

    /**
     * onClose is sent from onChatListHidden, and onReparse from the reparse button.
     */
    interface OnEventListener {
        fun onClose()
        fun onReparse()
    }
}
