/*
 * Hosts an AI chat panel over a web page: it inflates web_chat_layout into itself and drives a
 * reversed conversation list, an input box with a send/stop button, tabbed preset questions, quota
 * and status banners and a progress bar. chatHistory backs the chat adapter. Index 0 is a blank
 * placeholder row drawn at the bottom, each sent question puts its answer at 1 and the question at
 * 2, and older history pages from DocChatManager are appended at the end, which the reversed
 * layout draws at the top. sendQuestion hands a DocChatManager listener whose onStart, onChunk,
 * onRejected, onError and onNotFound callbacks move that pair through status values and restore
 * the input and send button. Flags such as isChating, isQuestionAccepted and isQuotingQuestions
 * are shared between click handlers and those callbacks and pick the branch each takes, and
 * sendQuestion does nothing while pageId is empty.
 */
package com.evvabex.activity.view.webtranslate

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
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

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
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson

import app.adapter.ChatAdapter
import app.adapter.ChatQuestionAdapter
import app.adapter.ChatQuestionAdapter2
import app.core.AppInitializer
import com.evvabex.activity.view.ItemSpaceDecoration
import app.network.DocChatManager
import app.network.JsonUtils
import app.network.RawApiClient

import java.util.ArrayList
import java.util.Locale

import org.json.JSONObject

/**
 * Needs an Activity context, because hideChatList casts context to Activity to recolor the status
 * bar; any other context makes that cast throw.
 */
class WebBottomView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    /**
     * Every view below is looked up lazily on first access, so none of them may be touched before
     * initChatView has inflated web_chat_layout into this layout; init keeps that order.
     */
    private val ai_model_bt: LinearLayout by lazy { findViewById<LinearLayout>(R.id.ai_model_bt) }
    private val ai_model_bt_img: SimpleDraweeView by lazy { findViewById<SimpleDraweeView>(R.id.ai_model_bt_img) }
    private val bottom_tab_indicator: View by lazy { findViewById<View>(R.id.bottom_tab_indicator) }
    private val chat_cueword_bt: ImageView by lazy { findViewById<ImageView>(R.id.chat_cueword_bt) }
    private val chat_cueword_close: ImageView by lazy { findViewById<ImageView>(R.id.chat_cueword_close) }
    private val chat_cueword_layout: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.chat_cueword_layout) }
    private val chat_cueword_recyclerview: RecyclerView by lazy { findViewById<RecyclerView>(R.id.chat_cueword_recyclerview) }
    private val chat_cueword_recyclerview_tab: RecyclerView by lazy { findViewById<RecyclerView>(R.id.chat_cueword_recyclerview_tab) }
    private val chat_cueword_title: ImageView by lazy { findViewById<ImageView>(R.id.chat_cueword_title) }
    private val chat_edittext: EditText by lazy { findViewById<EditText>(R.id.chat_edittext) }
    private val chat_edittext_group: Group by lazy { findViewById<Group>(R.id.chat_edittext_group) }
    private val chat_edittext_top_m: View by lazy { findViewById<View>(R.id.chat_edittext_top_m) }
    private val chat_list_bg: View by lazy { findViewById<View>(R.id.chat_list_bg) }
    private val chat_list_bg2: View by lazy { findViewById<View>(R.id.chat_list_bg2) }
    private val chat_list_group: Group by lazy { findViewById<Group>(R.id.chat_list_group) }
    private val chat_list_retract_bt: ImageView by lazy { findViewById<ImageView>(R.id.chat_list_retract_bt) }
    private val chat_list_title: TextView by lazy { findViewById<TextView>(R.id.chat_list_title) }
    private val chat_list_title_layout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.chat_list_title_layout) }
    private val chat_progress_tv: TextView by lazy { findViewById<TextView>(R.id.chat_progress_tv) }
    private val chat_progressbar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.chat_progressbar) }
    private val chat_quota_notenough_bg: View by lazy { findViewById<View>(R.id.chat_quota_notenough_bg) }
    private val chat_quota_notenough_bt: TextView by lazy { findViewById<TextView>(R.id.chat_quota_notenough_bt) }
    private val chat_quota_notenough_group: Group by lazy { findViewById<Group>(R.id.chat_quota_notenough_group) }
    private val chat_quota_notenough_recycler_b: View by lazy { findViewById<View>(R.id.chat_quota_notenough_recycler_b) }
    private val chat_quota_notenough_tv: TextView by lazy { findViewById<TextView>(R.id.chat_quota_notenough_tv) }
    private val chat_quoted_tv: TextView by lazy { findViewById<TextView>(R.id.chat_quoted_tv) }
    private val chat_recycler_barrier: Barrier by lazy { findViewById<Barrier>(R.id.chat_recycler_barrier) }
    private val chat_recyclerview: RecyclerView by lazy { findViewById<RecyclerView>(R.id.chat_recyclerview) }
    private val chat_reparsing_bt: ImageView by lazy { findViewById<ImageView>(R.id.chat_reparsing_bt) }
    private val chat_reparsing_tips: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.chat_reparsing_tips) }
    private val chat_right_bt: ImageView by lazy { findViewById<ImageView>(R.id.chat_right_bt) }
    private val chat_status_tips: FrameLayout by lazy { findViewById<FrameLayout>(R.id.chat_status_tips) }
    private val chat_status_tips_right_bt: ImageView by lazy { findViewById<ImageView>(R.id.chat_status_tips_right_bt) }
    private val chat_status_tips_tv: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.chat_status_tips_tv) }
    private val chat_tips_bot_barrier: Barrier by lazy { findViewById<Barrier>(R.id.chat_tips_bot_barrier) }
    private val forward: ImageButton by lazy { findViewById<ImageButton>(R.id.forward) }
    private val glossary_bt: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.glossary_bt) }
    private val glossary_icon: SimpleDraweeView by lazy { findViewById<SimpleDraweeView>(R.id.glossary_icon) }
    private val goback: ImageButton by lazy { findViewById<ImageButton>(R.id.goback) }
    private val no_trans_layout: FrameLayout by lazy { findViewById<FrameLayout>(R.id.no_trans_layout) }
    private val no_trans_tv: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.no_trans_tv) }
    private val style_bt: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.style_bt) }
    private val titlebar_more: ImageButton by lazy { findViewById<ImageButton>(R.id.titlebar_more) }
    private val titlebar_more_alert: View by lazy { findViewById<View>(R.id.titlebar_more_alert) }
    private val titlebar_more_layout: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.titlebar_more_layout) }
    private val translate: ImageButton by lazy { findViewById<ImageButton>(R.id.translate) }
    private val web_action_bar: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.web_action_bar) }
    private val web_chat_close_bt: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.web_chat_close_bt) }
    private val web_chat_progress_layout: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.web_chat_progress_layout) }

    /**
     * Gives callers the reparsing progress container; several handlers read its visibility to
     * decide whether input may be re-enabled.
     */
    val progressLayout: View
        get() = web_chat_progress_layout


    var keyboardShow = false //键盘是否弹出 必要参数
    var haveChatQuestion = false //用户是否初始化过chat页面有了预置问题
    /**
     * While true, the send button acts as a stop button, the text watcher stops updating the send
     * icon, and onChunk applies incoming text.
     */
    var isChating = false //消息发送中
    /**
     * Set in onStart and cleared at each new send; the failure callbacks only touch the
     * question/answer rows at 1 and 2 when it is true, since before onStart those rows belong to
     * an earlier exchange.
     */
    var isQuestionAccepted = false //chat问题已经被接受
    /**
     * Auto-scrolls to the newest row are skipped while this is true so they do not fight a user's
     * scroll.
     */
    var isChatRecyclerviewScrolling = false //chat列表正在滚动
    /**
     * Set by setQuote and cleared when a send starts, a preset question is picked or the quote is
     * closed; while true the quote text is sent with the question and hideCuewordList shows the
     * quote again.
     */
    var isQuotingQuestions = false //正在引用问题
    var actionBarAnimation = false //action bar动画中
    var actionBarShow = true //action bar是否显示  必要参数

    private var openedDosage = false
    var chatReparsingFirst = true

    //键盘弹出高度
    var keyHeight = ScreenUtils.getScreenHeight(context) * 2 / 3 + DensityUtils.dpToPx(context, 20f)
    /**
     * Reverse layout puts adapter position 0 at the bottom, so the newest rows at the front of
     * chatHistory sit next to the input and older pages added at the end grow upward.
     */
    private val chatLayoutManager: LinearLayoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,true)
    /**
     * Holds the placeholder at index 0, the latest answer at 1 and its question at 2, then older
     * items in the order the history pages arrive.
     */
    private val chatHistory = ArrayList<AiChat>()
    /**
     * Built on first access inside initChatView, after inflation. Replies from a chat item are
     * sent as new questions only while the reparsing progress layout is hidden; otherwise a toast
     * is shown.
     */
    private val chatAdapter: ChatAdapter by lazy {
        ChatAdapter(context,"",chatHistory, object : ChatAdapter.ReplyListener{
            override fun onReply(question: String) {
                if (web_chat_progress_layout.visibility != View.VISIBLE){
                    sendQuestion(question,false)
                }else{
                    ToastUtils.showLongToast(context, "\u91cd\u65b0\u7406\u89e3\u7f51\u9875\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
                }
            }
        })
    }
    /**
     * Stays null until initCuewordList runs, so tab clicks reach it through a safe call.
     */
    private var questionAdapter: ChatQuestionAdapter? = null
    /**
     * Last visible adapter position, refreshed on every scroll event and compared with the item
     * count when scrolling stops.
     */
    private var scrollOffset = 0

    /**
     * Used in history and preset-question requests; sendQuestion returns at once while it is null
     * or empty.
     */
    var pageId: String? = ""
    var webUrl: String? = ""
    /**
     * Page number for the next history request. It starts at 1, grows by one while the server
     * reports more, and is set to -1 when paging ends or fails, which stops further loads because
     * the scroll listener requires a positive value.
     */
    private var chatCount = 1
    /**
     * Preset question categories from the scene request; the first one is marked selected and the
     * tab and question adapters are built from this list.
     */
    private var cuewordQuestions = ArrayList<ChatQuestion>()

    /**
     * Order matters: the placeholder row is added before initChatView creates the adapter over
     * chatHistory, and listeners are attached only after the layout has been inflated.
     */
    init {
        chatReparsingFirst = PreferenceHelper.get(context, "isChatReparsingFirst", true) as Boolean
        // The blank row at index 0 keeps the newest exchange at indices 1 and 2, which every chat
        // callback assumes.
        chatHistory.add(AiChat("", 0, null, null, 0))
        initChatView()
        addListeners()
    }


    interface OnEventListener

    fun getOnEventListener(): OnEventListener? {
        return null
    }

    fun setOnEventListener(onLifecycleListener: OnEventListener?) {


    }


    /**
     * Adds no notification when count is zero or negative, for example when a history page comes
     * back empty.
     */
    private fun notifyChatItems(start:Int,count:Int){
        if (count > 1){
            chatAdapter.notifyItemRangeInserted(start, count)
        }else if (count == 1){
            chatAdapter.notifyItemInserted(start)
        }
    }


    companion object

    private fun initChatView(){
        // Inflates with this view as the root, so the layout's children become children of this
        // ConstraintLayout and the lazy lookups can find them.
        LayoutInflater.from(context).inflate(R.layout.web_chat_layout, this)
        chatLayoutManager.setReverseLayout(true)
        chat_recyclerview.layoutManager = chatLayoutManager
        (chat_recyclerview.itemAnimator as SimpleItemAnimator?)!!.supportsChangeAnimations = false
        chat_recyclerview.adapter = chatAdapter

        // The vertical list for questions in the selected category; its adapter is attached later
        // by initCuewordList.
        chat_cueword_recyclerview.layoutManager = LinearLayoutManager(context)
        val bottomSpacing = resources.getDimensionPixelSize(R.dimen.bottom_spacing)
        chat_cueword_recyclerview.addItemDecoration(
            ItemSpaceDecoration(bottomSpacing)
        )
        // Lets a long quoted passage scroll inside its own TextView.
        chat_quoted_tv.movementMethod = ScrollingMovementMethod.getInstance()
    }
    private fun addListeners(){
        // 监听布局变化以检测键盘
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if(height<keyHeight){
                // The keyboard is taken to be open when the view becomes shorter than keyHeight,
                // which is two thirds of the screen height plus 20dp; for example a 2400px screen
                // at density 3 gives 1600 + 60 = 1660px. The flag makes the 200ms-delayed scroll
                // to the newest row run once per opening.
                if (!keyboardShow) {
                    keyboardShow = true
                    postDelayed({
                        chat_recyclerview.smoothScrollToPosition(0)
                    }, 200)
                }
            }else if(keyboardShow){
                // Clearing focus when the keyboard goes away switches the input back to its
                // unfocused background through the focus listener.
                keyboardShow = false
                chat_edittext.clearFocus()
            }
        }

        //内容提示信息右侧部分按钮
        chat_status_tips_right_bt.setOnClickListener {
            // Only hides the banner; any click listener set by showStatusTips stays on the text
            // view.
            chat_status_tips.visibility = View.GONE
        }
        //关闭问题列表或引用
        chat_cueword_close.setOnClickListener {
            // When the question list is open, this closes only the list and hideCuewordList brings
            // a pending quote back; otherwise the button discards the quote.
            if (chat_cueword_layout.visibility == View.VISIBLE){
                hideCuewordList()
            }else{
                isQuotingQuestions = false
                chat_quoted_tv.visibility = View.GONE
                chat_cueword_layout.visibility = View.GONE
            }
        }
        //关闭chat
        chat_list_bg.setOnClickListener {
            // Tapping the dimmed background closes the whole chat panel.
            hideChatList()
        }
        //问题列表 图标控制
        chat_cueword_bt.setOnClickListener {
            if (chat_cueword_layout.visibility == View.VISIBLE){
                hideCuewordList()
            }else{
                // The list cannot be opened during an answer or while input is disabled, for
                // example during reparsing; any status banner is hidden first so the two do not
                // overlap.
                if (!isChating && chat_edittext.isEnabled){
                    chat_status_tips.visibility = View.GONE
                    showCuewordList()
                }
            }
        }
        chat_quota_notenough_bt.setOnClickListener{
            // Shows the package page to VIP users and the membership page to others.
            openChatDosage()
        }
        chat_edittext.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    chat_edittext.setBackgroundResource(R.drawable.chat_edittext_bd_focus)
                    // Focusing the input recomputes the send icon, because the watcher ignores
                    // edits made while a reply was streaming.
                    refreshSendButton()
                } else {
                    chat_edittext.setBackgroundResource(R.drawable.chat_edittext_bd)
                }
            }
        chat_edittext.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // While a reply is streaming the icon stays as the stop button, so this check is
            // skipped entirely.
            override fun afterTextChanged(editable: Editable) {
                if (!isChating) {
                    // Trims from both ends every character whose code is at or below the space
                    // character. For example "  hi\n" yields start 2 and end 3, so the result is
                    // "hi". An all-blank or empty input ends with start past end and gives an
                    // empty string.
                    var start = 0
                    val content = chat_edittext.getText().toString()
                    var end = content.length - 1

                    var startFound = false
                    while (start <= end) {
                        val c = content.get(if (!startFound) start else end)
                        val isBlank = (c.code <= ' '.code)
                        if (!startFound) {
                            if (!isBlank) {
                                startFound = true
                            } else {
                                start++
                            }
                        } else {
                            if (!isBlank) {
                                break
                            }
                            end--
                        }
                    }
                    val inputSubStr = content.subSequence(start, end + 1).toString()
                    if (TextUtils.isEmpty(inputSubStr)) { // 输入内容为空直接不发送
                        chat_right_bt.setImageResource(R.drawable.send_unenable)
                    }else if (content.length > 200) {
                        showStatusTipsText(context.getString(R.string.question_character_exceeds), true)
                        chat_right_bt.setImageResource(R.drawable.send_unenable)
                    } else {
                        // Typing valid text hides the reparsing progress layout.
                        web_chat_progress_layout.visibility = View.GONE
                        chat_right_bt.setImageResource(R.drawable.send)
                    }
                }
            }
        })
        // The same button sends when idle and stops the reply while isChating is true; any
        // exception in either path is swallowed.
        chat_right_bt.setOnClickListener {
            try {
                if (!isChating) {
                    var start = 0
                    val content: String = chat_edittext.getText().toString()
                    var end = content.length - 1

                    var startFound = false
                    while (start <= end) {
                        val c = content.get(if (!startFound) start else end)
                        val isBlank = (c.code <= ' '.code)
                        if (!startFound) {
                            if (!isBlank) {
                                startFound = true
                            } else {
                                start++
                            }
                        } else {
                            if (!isBlank) {
                                break
                            }
                            end--
                        }
                    }
                    val inputSubStr: String =
                        content.subSequence(start, end + 1).toString()
                    if (chat_edittext.isEnabled && !TextUtils.isEmpty(inputSubStr)) {
                        // Only the trimmed text is sent, and nothing is sent while input is
                        // disabled.
                        sendQuestion(inputSubStr,false)
                    }
                } else {
                    // Stops the request. Input is re-enabled only when no reparsing is in
                    // progress; otherwise the icon stays disabled.
                    DocChatManager.cancelCall()
                    isChating = false
                    if (web_chat_progress_layout.visibility != View.VISIBLE){
                        setInputEnabled(true)
                        refreshSendButton()
                    }else{
                        chat_right_bt.setImageResource(R.drawable.send_unenable)
                    }
                    if (isQuestionAccepted){
                        // Resets the answer row's status after a stop so it is no longer shown as
                        // streaming.
                        chatHistory[1].status = 0
                        chatAdapter.notifyItemChanged(1)
                    }
                    DataTrackingUtil.trackSimpleEvent("stop_answer")
                }
            } catch (e: Exception) {
            }
        }

        chat_recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { // 滚动停止
                    isChatRecyclerviewScrolling = false
                    // Loads the next history page only when the scroll has settled, the offset
                    // from onScrolled plus 2 reaches chatLayoutManager.getItemCount(), and chatCount is still
                    // positive.
                    if (scrollOffset + 2 >= chatLayoutManager.getItemCount() && chatCount > 0) { //滚动完成到底部且有新数据
                        // Worked case for the check above: with 20 items and last visible position
                        // 18, 18 + 2 >= 20 and the next page is requested.
                        getChatHistory()
                    }
                } else {
                    isChatRecyclerviewScrolling = true
                    // Hides the keyboard as soon as the user starts dragging the list, but not
                    // during programmatic scrolls.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) { //开始滚动时收取键盘
                        KeyboardUtils2.hideCurrentKeyboard(context)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Stores a position, not a pixel offset; the idle check compares it with the item
                // count.
                scrollOffset = chatLayoutManager.findLastVisibleItemPosition()
            }
        })

        //收起chat列表
        chat_list_retract_bt.setOnClickListener {
           hideChatList()
        }

        //重新解析
        chat_reparsing_bt.setOnClickListener {
            // Starting a reparse closes the hint and the question list, disables input and shows
            // progress from 0. The send icon is left alone while a reply is streaming, because it
            // is then the stop button.
            chat_reparsing_tips.visibility = View.GONE
            chat_reparsing_bt.visibility = View.GONE
            hideCuewordList()
            setInputEnabled(false)
            if (!isChating) {
                chat_right_bt.setImageResource(R.drawable.send_unenable)
            }
            showProgress(0)
        }
    }

    /**
     * Gives the question at index 2 the final status and removes the answer row at index 1, so the
     * list then shows only the question. It runs only after onStart has inserted the pair, and any
     * index error is swallowed.
     */
    private fun setAnswerStatus(status:Int){
        try{
            chatHistory[2].status = status
            chatAdapter.notifyItemChanged(2)
            chatHistory.removeAt(1)
            chatAdapter.notifyItemRemoved(1)
        }catch (e:Exception){}
    }
    /**
     * Enabling restores the normal background and question icon; disabling switches both to their
     * unenabled drawables. The send button is left to the callers.
     */
    private fun setInputEnabled(status:Boolean){
        chat_edittext.isEnabled = status
        if (status){
            chat_edittext.setBackgroundResource(R.drawable.chat_edittext_bd)
            chat_cueword_bt.setImageResource(R.drawable.cueword)
        }else{
            chat_edittext.setBackgroundResource(R.drawable.chat_edittext_bd_unenable)
            chat_cueword_bt.setImageResource(R.drawable.cueword_unenable)
        }
    }

    /**
     * The percentage is put into a string resource and parsed as HTML; for example 40 becomes
     * "40%" inside that text.
     */
    fun showProgress(progress:Int){
        web_chat_progress_layout.visibility = View.VISIBLE
        chat_progressbar.progress = progress
        chat_progress_tv.text = Html.fromHtml(String.format(context.getString(R.string.web_chat_loading_number),"$progress%"))
    }

    /**
     * Hides the progress layout and shows the banner. A positive iconId sets a left drawable and
     * zero or less removes it. error picks a red background over the green gradient, and a null
     * listener clears any earlier click handler.
     */
    @JvmOverloads
    fun showStatusTips(text:String,iconId:Int,error:Boolean,onClickListener: OnClickListener?){
        web_chat_progress_layout.visibility = View.GONE
        chat_status_tips_tv.text = Html.fromHtml(text)

        if (iconId>0){chat_status_tips_tv.setLeftDrawable(iconId)}else{chat_status_tips_tv.setLeftDrawable(null)}
        if (error){chat_status_tips.setBackgroundColor(Color.parseColor("#F54E59"))}else{chat_status_tips.setBackgroundResource(R.drawable.green_gradient_bg)}

        chat_status_tips.visibility = View.VISIBLE
        chat_status_tips_tv.setOnClickListener(onClickListener)

    }
    /**
     * A text-only banner with no icon and no click action.
     */
    fun showStatusTipsText(text:String,error:Boolean){
        showStatusTips(text,0,error,null)
    }

    /**
     * Requests page chatCount. On success, the page number advances while more remain and becomes
     * -1 otherwise, and the items are appended after the current ones. For example, with only the
     * placeholder present and 5 items whose first created_at is positive, a time row is put in
     * front, making 6, and notifyChatItems(1, 6) is called.
     */
    fun getChatHistory(){
        DocChatManager.loadConversationHistory(pageId,chatCount,object :DocChatManager.ChatHistoryListener{
            override fun onLoaded(list: MutableList<AiChat>, hasMore: Boolean) {
                if (hasMore) { // 一轮满了继续接下来一轮
                    chatCount++
                } else {
                    chatCount = -1
                }
                // The time header is added only to the first page loaded into an otherwise empty
                // list, and only when the first item has a positive timestamp.
                if(chatHistory.size<=1 && list.isNotEmpty() && list[0].created_at>0){
                    list.add(0,AiChat("time",list[0].created_at,null,null,0))
                }
                chatHistory.addAll(list)
                notifyChatItems(chatHistory.size-list.size,list.size)
            }

            override fun onFailed() {
                // When nothing has been loaded, the greeting text from remote config, if present,
                // is shown as a bot message at index 1. Paging stops either way.
                if (chatHistory.size<=1){
                    val conversationInitialText = JsonUtils.optString(
                        AppInitializer.remoteConfig,
                        "doc_conversation_initial_text"
                    )
                    if (!TextUtils.isEmpty(conversationInitialText)) {
                        chatHistory.add(1,AiChat("bot",0, AiChatMessage("text", conversationInitialText!!),null,0))
                        notifyChatItems(1,1)
                    }
                }
                chatCount = -1
            }

        })
    }


    fun getChatQuestions(){
        RawApiClient.getWithCode(UrlManager.getInstance().getPageUrl(pageId.toString())+"/conversation/prepared_questions"+"?user_id="+UserManager.getInstance().userId,object:RawApiClient.StatusCallback(){
            override fun onSuccess(result: JSONObject?) {
                super.onSuccess(result)
            }
        })
        // Loads the preset question categories for the device language. Only the first
        // AIGeneration category gets extra questions, which are fetched separately and added to
        // its list when that reply arrives, possibly after the adapters below have been built.
        RawApiClient.getWithCode(UrlManager.getInstance().chatSceneUrl,object :RawApiClient.StatusCallback(){
            override fun onSuccess(result: JSONObject?) {
                super.onSuccess(result)
                // The category array is looked up under the lowercased system language code.
                val questions = JsonUtils.optArray(result, KeyboardUtils2.getSystemLanguage(context).lowercase(
                    Locale.getDefault()
                ))
                cuewordQuestions = ArrayList()
                for (i in 0 until questions.length()) {
                    val jsonObject = questions.getJSONObject(i)
                    val gson = Gson()
                    val chatQuestion = gson.fromJson(jsonObject.toString(), ChatQuestion::class.java)
                    // The first category starts selected, matching initCuewordList, which shows
                    // its questions first.
                    if (i == 0){
                        chatQuestion.isSelect = true
                    }
                    cuewordQuestions.add(chatQuestion)
                }
                for (i in  cuewordQuestions.indices){
                    if (cuewordQuestions[i].type == "AIGeneration"){
                        val pos = i
                        // pos is captured so the asynchronous reply adds its questions to the
                        // category found here. break limits this to a single request.
                        RawApiClient.getWithCode(UrlManager.getInstance().getPageUrl(pageId.toString())+"/conversation/prepared_questions"+"?user_id="+UserManager.getInstance().userId,object:RawApiClient.StatusCallback(){
                            override fun onSuccess(result: JSONObject?) {
                                super.onSuccess(result)

                                val questionsArr = JsonUtils.optArray(result,"questions")
                                for(j in 0 until questionsArr.length()){
                                    val question = questionsArr.getString(j)
                                    cuewordQuestions[pos].questions.add(question)
                                }
                            }
                        })
                        break
                    }
                }
                // Adapters are rebuilt on every successful load. The list opens by itself only the
                // first time, and only if no quote is pending, the chat is visible and chatHistory
                // holds exactly the placeholder plus one item.
                initCuewordList()
                if (!haveChatQuestion){
                    haveChatQuestion = true
                    if (!isQuotingQuestions && chat_list_group.visibility == VISIBLE && chatHistory.size == 2){
                        showCuewordList()
                    }
                }
                chat_cueword_bt.visibility = VISIBLE
            }
        })
    }

    /**
     * Builds a horizontal tab list of categories and the vertical list of questions. The question
     * list starts with the first category's questions, or an empty list if there are none.
     */
    private fun initCuewordList(){
        chat_cueword_recyclerview_tab.layoutManager = LinearLayoutManager(context,RecyclerView.HORIZONTAL,false)
        chat_cueword_recyclerview_tab.adapter = ChatQuestionAdapter2(context, cuewordQuestions,object :ChatQuestionAdapter2.OnQuestionClickListener{
            override fun onQuestionClick(item: ChatQuestion) {
                // Selection goes by type, so every category sharing the clicked type is marked
                // selected and all others are cleared.
                for (i in cuewordQuestions.indices){
                    if (cuewordQuestions[i].type == item.type){
                        cuewordQuestions[i].isSelect = true
                    }else{
                        cuewordQuestions[i].isSelect = false
                    }
                }
                chat_cueword_recyclerview_tab.adapter?.notifyDataSetChanged()
                questionAdapter?.setItems(item.questions)
            }
        })

        questionAdapter = ChatQuestionAdapter(context,cuewordQuestions.getOrNull(0)?.questions ?: ArrayList(),object:ChatQuestionAdapter.QuestionClickListener{
            override fun onQuestionClick(question: String) {
                isQuotingQuestions = false
                // A picked preset question replaces any pending quote, because the flag is cleared
                // before sending, and it is sent with intelligentQuestions set so onStart leaves
                // the typed text in place.
                sendQuestion(question,true)
            }
        })
        chat_cueword_recyclerview.adapter = questionAdapter
    }

    /**
     * Restores the web page state: keyboard hidden, normal status bar color, action bar shown, and
     * every chat, quote, question list, quota, reparse and status element hidden.
     */
    fun hideChatList(){
        Logger.d("hideChatList-at webbottomeview")
        KeyboardUtils2.hideCurrentKeyboard(context)
        StatusBarUtil.setStatusBarColorRes(context as Activity, R.color.web_background_normally)
        chat_list_group.visibility = GONE
        chat_edittext_group.visibility = GONE
        web_action_bar.visibility = VISIBLE
        chat_quoted_tv.visibility = GONE
        chat_cueword_layout.visibility = GONE
        chat_quota_notenough_group.visibility = GONE
        chat_reparsing_bt.visibility = GONE
        chat_reparsing_tips.visibility = GONE
        hideStatusTips()
    }

    fun hideStatusTips() {
        chat_status_tips.visibility = GONE
    }

    /**
     * Stores the quote and marks it pending but does not show it; hideCuewordList and the send
     * path read the flag.
     */
    fun setQuote(text:String){
        isQuotingQuestions = true
        chat_quoted_tv.text = text
    }

    /**
     * The same trimming as the text watcher; the send icon is active only for non-blank text of at
     * most 200 raw characters.
     */
    private fun refreshSendButton(){
        try{
            var start = 0
            val content: String = chat_edittext.getText().toString()
            var end = content.length - 1

            var startFound = false
            while (start <= end) {
                val c = content.get(if (!startFound) start else end)
                val isBlank = (c.code <= ' '.code)
                if (!startFound) {
                    if (!isBlank) {
                        startFound = true
                    } else {
                        start++
                    }
                } else {
                    if (!isBlank) {
                        break
                    }
                    end--
                }
            }
            val inputSubStr: String =
                content.subSequence(start, end + 1).toString()
            if (!TextUtils.isEmpty(inputSubStr) && content.length <= 200) {
                chat_right_bt.setImageResource(R.drawable.send)
            } else {
                chat_right_bt.setImageResource(R.drawable.send_unenable)
            }
        }catch (e:Exception){}

    }

    /**
     * Does nothing until preset questions have loaded once. The quote view is hidden while the
     * list is open because they share the same area.
     */
    private fun showCuewordList(){
        if (haveChatQuestion){
            chat_cueword_bt.setImageResource(R.drawable.cueword_showing)
            chat_quoted_tv.visibility = GONE
            chat_cueword_layout.visibility = VISIBLE
        }
    }
    /**
     * Resets the question icon in both branches; the quote view comes back only if a quote is
     * still pending.
     */
    private fun hideCuewordList(){
        if (isQuotingQuestions){
            chat_quoted_tv.visibility = VISIBLE
            chat_cueword_layout.visibility = GONE
        }else{
            chat_cueword_layout.visibility = GONE
        }
        chat_cueword_bt.setImageResource(R.drawable.cueword)
    }

    /**
     * Records that the package or membership page was opened, then picks the page by VIP status.
     */
    private fun openChatDosage(){
        openedDosage = true
        if (UserManager.getInstance().isVip){
            context.startActivity(Intent(context, ChatDosageActivity::class.java))
        }else{
            context.startActivity(Intent(context,VIPCenterActivity::class.java))
        }
    }

    /**
     * Locks the input and turns the send button into a stop button before the request. The
     * listener callbacks then undo that lock on each outcome.
     */
    private fun sendQuestion(question:String,intelligentQuestions:Boolean){
        if (TextUtils.isEmpty(pageId)) return
        isChating = true
        KeyboardUtils2.hideCurrentKeyboard(context)
        hideCuewordList()
        setInputEnabled(false)
        chat_right_bt.setImageResource(R.drawable.chat_stop)
        // Reset here so the failure callbacks do not alter the previous exchange's rows until
        // onStart accepts this question.
        isQuestionAccepted = false

        chat_status_tips.visibility = GONE //先关闭问题提示
        // The quoted text is sent only when a quote is pending; otherwise an empty quote goes out.
        var quote = ""
        if (isQuotingQuestions){
            quote = chat_quoted_tv.text.toString()
        }
        DocChatManager.sendWebMessage(
            webUrl, pageId!!, question, quote,intelligentQuestions,
            object:DocChatManager.ChatMessageListener{
                // If the pair was already inserted, both rows at index 1 are removed, first the
                // answer and then the question that moves into its place. The quota banner text
                // and button then depend on VIP status.
                override fun onRejected() {
                    isChating = false
                    try {
                        if (isQuestionAccepted){
                            try{ //如果当前提问已经发送，从列表中删除此次问题（包含question和answer）
                                chatHistory.removeAt(1)
                                chatHistory.removeAt(1)
                                chatAdapter.notifyItemRangeRemoved(1,2)
                            }catch (e:Exception){}
                        }
                        chat_quota_notenough_group.visibility = View.VISIBLE
                        if (UserManager.getInstance().isVip){
                            chat_quota_notenough_bt.setText(R.string.purchase_additional_packages)
                            chat_quota_notenough_tv.setText(R.string.question_quota_depleted_purchase_additional_continue)
                        }else{
                            chat_quota_notenough_bt.setText(R.string.activate_membership)
                            chat_quota_notenough_tv.setText(R.string.question_quota_depleted_activate_membership)
                        }
                        setInputEnabled(true)
                        refreshSendButton()
                        // Delayed so the removal and banner layout settle before scrolling to the
                        // newest row.
                        postDelayed({
                            if (!isChatRecyclerviewScrolling){
                                chat_recyclerview.smoothScrollToPosition(0)
                            }
                        },100)
                    }catch (e:Exception){}
                }

                // A network error marks an accepted question with status 2 and drops the empty
                // answer, or shows a banner if nothing was accepted. Any other error marks both
                // rows with status 4.
                override fun onError(network: Boolean) {
                    isChating = false
                    try{
                        if(network){
                            if (isQuestionAccepted){
                                setAnswerStatus(2) //网络失败修改status为2
                            }else{
                                showStatusTipsText(context.getString(R.string.sending_failed), true)
                            }
                        }else if (isQuestionAccepted){ //不是网络错误，仅改状态
                            chatHistory[2].status = 4 //答案改为强制失败
                            chatHistory[1].status = 4 //问题也改为强制失败
                            chatAdapter.notifyItemRangeChanged(1,2)
                        }
                    }catch (e:Exception){}

                    // Input is re-enabled only when no reparsing is in progress; otherwise the
                    // send icon stays disabled.
                    if (web_chat_progress_layout.visibility != View.VISIBLE){
                        setInputEnabled(true)
                        refreshSendButton()
                    }else{
                        chat_right_bt.setImageResource(R.drawable.send_unenable)
                    }
                    if (!isChatRecyclerviewScrolling){
                        chat_recyclerview.smoothScrollToPosition(0)
                    }
                }

                // An accepted question gets status 3 and its answer row is removed; the violation
                // banner is shown either way.
                override fun onNotFound() {
                    if (isQuestionAccepted){
                        setAnswerStatus(3)
                    }
                    isChating = false
                    setInputEnabled(true)
                    chat_right_bt.setImageResource(R.drawable.send)
                    showStatusTipsText(context.getString(R.string.ai_chat_violation), true)
                }

                // Runs once the server accepts the question. Typed text is cleared only for
                // questions not picked from the preset list.
                override fun onStart() {
                    isQuestionAccepted = true
                    if (!intelligentQuestions){
                        chat_edittext.setText("")
                    }

                    // The row at index 1 at this point is the previous answer, or the greeting or
                    // another loaded item, and its status is reset before the new pair pushes it
                    // down.
                    if (chatHistory.size > 1 && chatAdapter!=null){
                        chatHistory[1].status = 0
                        chatAdapter.notifyItemChanged(1)
                    }


                    var question_meta:AiChatMeta? = null
                    // The pending quote goes with the question as metadata and is then cleared and
                    // hidden.
                    if (isQuotingQuestions){
                        question_meta = AiChatMeta(AiChatMetaContext("text",chat_quoted_tv.text.toString()),0)
                        isQuotingQuestions = false
                        chat_quoted_tv.visibility = GONE
                        chat_cueword_layout.visibility = GONE
                    }
                    // Both rows start at status 5. Inserting the question and then the answer at
                    // index 1 leaves the answer at 1 and the question at 2, which is the layout
                    // every other callback relies on.
                    val questionChat = AiChat("user", System.currentTimeMillis(), AiChatMessage("text", question), question_meta, 5)
                    val answer = AiChat("bot", System.currentTimeMillis(), AiChatMessage("text", ""), null, 5)
                    chatHistory.add(1,questionChat)
                    chatHistory.add(1,answer)
                    notifyChatItems(1,2)
                    chat_recyclerview.postDelayed({
                        try {
                            if (!isChatRecyclerviewScrolling) chat_recyclerview.scrollToPosition(0)
                        } catch (e: java.lang.Exception) {
                        }
                    },100)
                }

                // Chunks that arrive after a stop are ignored, because isChating is already false.
                override fun onChunk(text: String) {
                    if (isChating){
                        try {
                            // On the first chunk, both rows go from 5 to 1 and the list jumps to
                            // the newest row; later chunks skip this step.
                            if (chatHistory[1].status != 1){
                                chat_recyclerview.scrollToPosition(0)
                                chatHistory[2].status = 1
                                chatHistory[1].status = 1
                            }
                            // The answer body is replaced with the received text each time, not
                            // appended to.
                            chatHistory[1].message?.body = text
                            // The row refresh is posted to the RecyclerView so it runs on the UI
                            // thread after the current layout pass.
                            chat_recyclerview.post{
                                try {
                                    chatAdapter.notifyItemChanged(1)
                                    if (!isChatRecyclerviewScrolling){
                                        chat_recyclerview.smoothScrollToPosition(0)
                                    }
                                }catch (e:Exception){}
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            })
    }
}
