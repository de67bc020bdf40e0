/*
 * Turns user actions into web view calls, activity launches and analytics events. setupListeners
 * attaches handlers to the bottom bar, the address bar, the promotion views, the style-edit title
 * and the custom style input. Several handlers read AppSession's current web style or AI model.
 * They use it to choose between an official style, a custom prompt and the page's own text style,
 * so they act on whatever the session holds when pressed. Results of launched activities come back
 * to the host Activity's onActivityResult under request codes 2110, 2116 and 2119. The fields hold
 * the views, popups and flags that these handlers read or reset.
 */
package com.evvabex.activity.view.webtranslate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evvabex.activity.R
import com.evvabex.activity.activity.CreateStyleActivity
import com.evvabex.activity.activity.LoginWindowActivity
import com.evvabex.activity.activity.MyHistoryCollectionActivity
import com.evvabex.activity.activity.WebNoTransActivity
import com.evvabex.activity.activity.WebSearchActivity
import com.evvabex.activity.activity.reader.clip.ExtractorClipDownloader
import com.evvabex.activity.popupwindow.WebBuyVipWindow
import com.evvabex.activity.popupwindow.WebMenuWindow
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.utils.WebArchiveResolver
import com.evvabex.activity.view.CustomInputView
import com.evvabex.activity.view.CustomInputView.InputMode.AIMODEL
import com.evvabex.activity.view.CustomInputView.InputMode.GLOSSARY
import com.evvabex.activity.view.CustomInputView.InputMode.PUBLIC_STYLE
import com.evvabex.activity.view.CustomInputView.InputMode.STYLE
import com.evvabex.activity.view.WebDownloadProgressView
import com.evvabex.activity.view.WebViewStyleEditTitle
import com.evvabex.activity.view.TranslateStylePanel
import com.facebook.drawee.view.SimpleDraweeView
import addressbar.RightButtonType
import addressbar.WebAddressBarListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONException
import org.json.JSONObject
import popup.AccessStatus
import popup.LoginPromptPopup
import popup.VipTipPopup
import popup.WebEditPanel

/*
 * The web translation layout. Wires the listeners of the bottom bar, address bar,
 * promotion views and style input, and holds the state fields that those listeners use.
 */
class WebTranslateLayoutV2 @JvmOverloads constructor(
    context: Context
) : FrameLayout(context) {

    private lateinit var webBottomBar: WebBottomBarView //底部栏
    private var webChatView: WebChatView? = null// AI 对话面板
    private lateinit var webAddressBar: WebAddressBarView//网址栏
    private var webTranslationEditingView: WebTranslationEditingView?=null//编辑面板
    private lateinit var webViewStyleEditTitle: WebViewStyleEditTitle//自定义输入框框上面的调整翻译标题
    private var titleBarLayout: LinearLayout?=null
    private lateinit var styleEdittext: CustomInputView//自定义输入框
    private var downloadProgressView: WebDownloadProgressView?=null//下载进度
    private var clipDownloader: ExtractorClipDownloader?=null
    private lateinit var promotionLayout: LinearLayout
    private lateinit var promotionClick: TextView

    private var isFullScreen = false//是否处于全屏原文状态,默认false
    private var isStyleEditing = false//是否正在编辑样式
    private var isBackPressed = false//用户是否按下了返回键
    private var isFirstLoad = false//是否是第一次加载网页
    private var hasStyleChange = false//是否更改了样式
    private var lastUrlPath: String? = null//上次翻译时解析出来的URL路径
    private var pendingRunnable: Runnable? = null//待执行的搜素的任务
    private var lastLoadTime: Long = 0//上次页面加载时间
    private var originalUrl = ""//原始网页URL
    private var pendingUrl: String? = null//待加载的URL
    private var callback: EditCallback? = null
    private var currentState = 0//当前状态


    private var bubblePopup: TranslateStylePanel? = null//样式菜单
    private var popupWindow: WebMenuWindow? = null//导航栏menu 弹出菜单按钮
    private var downloadStatusListener: VipTipPopup? = null//下载动态提示
    private var availabilityState: AccessStatus? = null//正在检查网页可用性
    private var premiumDialog: WebBuyVipWindow? = null
    private var glossaryStatus: LoginPromptPopup? = null//登录提示2

    private var lastTranslatedText: String? = null//最后翻译的文本
    private var dataSource: WebEditPanel? = null//编辑面板数据源
    /**
     * onTranslateModeClicked moves this mode forward by asking TranslateMode.fromIndex for the
     * current index plus one, so a mode at index 0 asks for index 1.
     */
    private var translateMode: TranslateMode = TranslateMode.ORIGINAL//翻译模式为原文,
    private var cacheWriter: WebArchiveResolver? = null//缓存写入器,用于缓存网页内容
    private var faviconView: SimpleDraweeView?=null

    /**
     * mainHandler is tied to the main looper whatever thread builds the view. The plain Handler()
     * below binds to the constructing thread's looper and throws if that thread has none.
     */
    private val mainHandler = Handler(Looper.getMainLooper())//主线程
    private val job = SupervisorJob()//顶级任务
    /**
     * With SupervisorJob, one failing child coroutine does not cancel its siblings, and cancelling
     * job stops every coroutine started in this scope. Main.immediate runs work at once when
     * already on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main.immediate + job)//线程管理器
    private val handler = Handler()

    interface WebTranslateCallback {
        fun onCancel()                                     // 点击取消/关闭
        fun onDismiss()                                    // 关闭面板（动画结束后）
        fun onAutoTranslateChanged(isOn: Boolean)          // 自动翻译开关
        fun onChatOpened()                                 // AI 对话弹窗打开
        fun onChatCopy(text: String)                       // AI 对话框：用户复制文本
        fun onChatSend()                                   // AI 对话框：用户发送消息
        fun onChatTranslate(original: String, translated: String)  // AI 对话框：点击翻译选中文字
        fun onChatReply(original: String, reply: String)   // AI 对话框：AI 生成回复
    }

    /**
     * onClose2 is invoked when the address bar's ALL_TABS button is pressed; with callback still
     * null that button does nothing.
     */
    interface EditCallback {
        fun onResult(first: String, second: String)
        fun onClose2()
        fun onClose()
    }

    /**
     * Touches every lateinit view field, so it must run only after all of them are assigned, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private fun setupListeners() {
        //绑定底部栏
        webBottomBar.setOnActionListener(object : WebBottomBarView.OnActionListener {
            override fun onBackClicked() {
                pendingUrl = null//箭头一般都要清除
                webView.navigateBack(true, getCurrentUrl());
            }

            override fun onForwardClicked() {
                pendingUrl = null
                webView.prepareNavigation()
                webView.goForward()
                updateNavState(false,false)
                clearPageState()
                resetPageViews()
                // This local Handler shadows the field of the same name. The URL, translation
                // state, favorite request and nav buttons are refreshed 800 ms after goForward
                // rather than at once.
                val handler = Handler()
                handler.postDelayed({
                    currentUrl = webView.getUrl()
                    resetTranslationState()
                    invokeRequestFavorite()
                    refreshNavigationButtons()
                }, 800)
            }

            override fun onNoTransClicked() {
                // Acts only while translation is disabled. With an empty Chinese translation and a
                // page language of "zh" it opens browser settings through the menu; any other case
                // opens WebNoTransActivity under request 2116.
                if (!isTranslationEnabled()) {
                    if(TextUtils.isEmpty(webView.getZhTrans()) &&
                        TextUtils.equals("zh",webView.getWebLanguage())){
                        // showWebMenu may return null, in which case the settings call is skipped.
                        showWebMenu()?.showBrowserSettings();
                    }else{
                        (context as? Activity)?.let {
                            // If context is not an Activity, the let block is skipped and no
                            // screen opens.
                            val intent = Intent(it, WebNoTransActivity::class.java)
                            it.startActivityForResult(intent, 2116)
                        }
                    }
                }
            }

            override fun onMoreClicked() {
                showWebMenu()  //  显示 WebMenuWindow 菜单
            }

            override fun onStyleClicked() {
                //样式按钮点击
                val webStyleModel = AppSession.getInstance().webStyle
                // PUBLIC_STYLE is chosen only when a session style exists and is official; a null
                // style or a custom one gives STYLE.
                val mode = if(webStyleModel!=null &&
                    webStyleModel.isOfficial)PUBLIC_STYLE else STYLE
                showInputMode(mode);
            }

            override fun onStyleLongClicked() {
                // Nothing loads when the page has no text style.
                getWebTextStyle()?.let { url ->
                    loadUrlFromBridge(url)
                }
            }

            override fun onTranslateModeClicked() {
                changeTranslateMode(TranslateMode.fromIndex(translateMode.index + 1))
            }

            override fun onGlossaryClicked() {
                showInputMode(GLOSSARY);
            }

            override fun onModelIconClicked() {
                showInputMode(AIMODEL);
            }

            override fun onLoginClicked() {
                // The login screen gets an empty couponCode and answers under request 2110.
                // Nothing starts when context is not an Activity.
                val intent = Intent(context, LoginWindowActivity::class.java)
                intent.putExtra("couponCode", "")
                (context as? Activity)?.startActivityForResult(intent, 2110)
            }

            override fun onBarVisibilityChanged(visible: Boolean) {
                updateBarVisibility( visible)
            }
        })
        // Registered between the bottom bar and the address bar.
        setupWebViewCallbacks() // WebView 事件监听

        webAddressBar.setOnActionListener(object : WebAddressBarListener {
            override fun onBackClick() {
                exitAddressEditing()
                handleBackNavigation();
            }

            override fun onReloadClick() {
                // Order matters: the current URL is reported first, then the cache is cleared and
                // the page reloaded.
                callNotifyUrlChanged(webView.getUrl())
                webView.clearCache(true);
                reloadWebPage();
            }

            override fun onSearchSubmit(text: String?) {
                // The submitted text is ignored; the search screen receives only the source tag
                // and the current URL.
                WebSearchActivity.launch(context,"translateweb", getCurrentUrl());
            }

            override fun onRightButtonClick(type: RightButtonType) {
                // Every right-button press is logged with its type name before it is dispatched.
                AgentLogger.logMessage("onRightButtonClick",
                    mapOf("type" to type.name)
                )
                when (type) {
                    RightButtonType.ALL_TABS ->{
                        // 所有标签页
                        callback?.onClose2()
                    }
                    RightButtonType.HISTORY -> {
                        // 历史
                        try {
                            // History opens only for a logged-in user id. Any exception while
                            // launching is printed and swallowed.
                            if (UserManager.getInstance().userId != null) {
                                val intent = Intent(context, MyHistoryCollectionActivity::class.java)
                                intent.putExtra("user_id", UserManager.getInstance().userId)
                                intent.putExtra("type", "history")
                                context.startActivity(intent)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    RightButtonType.ADJUST_TRANS ->{
                        // 调整翻译
                        setFullscreen(true)
                    }
                    RightButtonType.REFRESH -> {
                        //  刷新
                        refreshPage()
                    }
                }
            }
        });

        // The promotion layout and its button have separate handlers, so a tap on the button does
        // not reach the layout's handler.
        promotionLayout.setOnClickListener { onOfflineWebClick(it) }
        promotionClick.setOnClickListener { onOfflineWebButtonClick(it) }

        webViewStyleEditTitle.setOnStyleEditListener(object :
            WebViewStyleEditTitle.OnStyleEditListener {
            override fun onBackClick() {
                setFullscreen(false)//关闭调整翻译样式
            }
            override fun onRefreshClick() {
                refreshPage();
            }
        });

        styleEdittext.setEditTextFocusChangeListener { view, hasFocus ->
            onStyleFocusChanged(view, hasFocus);
        }
        styleEdittext.setOnStyleEditListener(object : CustomInputView.OnStyleEditListener {
            // Cancelling the input intentionally does nothing here.
            override fun onCancel() {}
            override fun onModeSelected(mode: CustomInputView.InputMode) {
                // A mode picked inside the input opens without auto focus, unlike the bottom bar
                // calls, which use the default.
                showInputMode(mode, autoFocus = false);
            }
            override fun onConfirm() {
                val editText = styleEdittext.getEditText()
                // The length is checked on the untrimmed text. For example, 201 characters show
                // the limit toast and return before tracking or applyInputStyle; 200 characters
                // pass.
                if (editText.length > 200) {
                    ToastUtils.showLongToast(context,
                        resources.getString(R.string.style_prompt_limit))
                    return;
                }
                try {
                    // A JSONException only drops the tracking event; applyInputStyle still runs
                    // afterwards.
                    val jsonObj = JSONObject()
                    jsonObj.put("prompt", editText.trim())
                    jsonObj.put("type", "web")
                    jsonObj.put("url", getCurrentUrl())
                    jsonObj.put("user_id", UserManager.getInstance().userId)
                    DataTrackingUtil.trackEventObject("debug_translation_style", jsonObj);
                }catch (e: JSONException) {
                    Logger.d(e.message)
                }
                applyInputStyle();
            }
            override fun onUseOnce() {
                DataTrackingUtil.trackSimpleEvent("click_use_once_translation_style_btn")
                // Applies the prompt to the page without saving it, marks the bottom bar as using
                // a temporary style, and leaves full screen before the bar is refreshed.
                webView.setStyle(styleEdittext.getEditText())
                setTempTitle(styleEdittext.getEditText())
                webBottomBar.setTmpStyleStatus(true)
                setFullscreen(false) // 退出全屏
                refreshBottomBar(); //刷新状态
            }
            override fun onSave() {
                // CreateStyleActivity gets the raw prompt and a formWeb flag and answers under
                // request 2119. The tracking event fires even when no activity was started.
                val intent = Intent(context, CreateStyleActivity::class.java)
                intent.putExtra("prompt", styleEdittext.getEditText())
                intent.putExtra("formWeb", true)
                (context as? Activity)?.startActivityForResult(intent, 2119)
                DataTrackingUtil.trackSimpleEvent("click_save_translation_style_btn")
            }
            override fun onUpdate() {
                try {
                    DataTrackingUtil.trackSimpleEvent("click_update_translation_style_btn")
                    // The input is closed first. The edited text is then written into the shared
                    // session style object itself, before CreateStyleActivity has returned. With
                    // no session style, the "style" extra is null.
                    closeStyleInput();
                    val intent = Intent(context, CreateStyleActivity::class.java)
                    val webStyleModel = AppSession.getInstance().webStyle
                    if (webStyleModel != null) {
                        webStyleModel.system_prompt = styleEdittext.getEditText()
                    }
                    intent.putExtra("style", webStyleModel)
                    intent.putExtra("formWeb", true)
                    (context as? Activity)?.startActivityForResult(intent, 2119)
                }catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            override fun onRetry() {
                DataTrackingUtil.trackSimpleEvent("click_retry_translation_style_btn")
                // These calls put the input back into its editable state before the page is
                // retranslated.
                styleEdittext.setEditTranslateStyleContainerVisibility(false);
                styleEdittext.setFocusBg(true)
                styleEdittext.setTranslateSetContainerVisibility(true);
                styleEdittext.setEditTranslateNullStyleContainerVisibility(false);
                styleEdittext.setStyleButVisibility(true)
                styleEdittext.setEditTextEnabled(true)
                val webStyleModel = AppSession.getInstance().webStyle
                // Style priority for a retry: the page's text style first, then a custom session
                // prompt, otherwise no style. An official session style therefore retranslates
                // with null.
                if (getWebTextStyle() != null) {
                    webView.setStyle(getWebTextStyle())
                } else if (webStyleModel != null && !webStyleModel.isOfficial) {
                    webView.setStyle(webStyleModel.system_prompt);
                } else {
                    webView.setStyle(null)
                }
                webView.retranslate()
            }
            override fun onGiveUp() {
                DataTrackingUtil.trackSimpleEvent("click_giveup_translation_style_btn")
                // Unlike retry, giving up reapplies the session prompt even for an official style
                // and falls back to the page's text style only when the session has no style.
                setFullscreen(true)
                val webStyleModel = AppSession.getInstance().webStyle
                if (webStyleModel != null) {
                    webView.setStyle(webStyleModel.system_prompt)
                } else {
                    webView.setStyle(getWebTextStyle());
                }
                webView.retranslate();
            }
        })
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //文字变动，删除首尾空格
                val input = s?.toString() ?: ""
                val trimmed = input.trim()
                val isNoWhitespace = (input == trimmed)
                if (!isNoWhitespace) {
                    // The watcher detaches itself before setEditText so that the programmatic
                    // change does not call this method again recursively. It reattaches right
                    // after.
                    styleEdittext.removeTextWatcher(this);
                    styleEdittext.setEditText(trimmed)
                    styleEdittext.setSelection(trimmed.length)
                    styleEdittext.setEditTextWatcher(this)
                }

                //文字变动，改变hint
                if (s != null && s.isNotEmpty()) {
                    styleEdittext.setEditTextHint("")
                } else {
                    styleEdittext.setEditTextHint(context.resources.getString(R.string.edit_style_hint))
                }

                // A present AI model whose style flag is not 1 always hides the action buttons.
                // With no model, the buttons follow whether the text is empty.
                val webAiModel = AppSession.getInstance().webAiModel
                if (webAiModel != null && webAiModel.getStyleEnable() != 1) {
                    styleEdittext.setStyleButVisibility(false); // 底部按钮栏
                } else {
                    //有输入时显示按钮
                    styleEdittext.setStyleButVisibility(!(s == null || s.isEmpty()))
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        }
        // Attached last, after all the style input listeners are set.
        styleEdittext.setEditTextWatcher(watcher);
    }
}
