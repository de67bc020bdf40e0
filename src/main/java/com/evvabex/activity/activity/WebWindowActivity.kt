/*
 * Shows a full-screen popup with a transparent background that loads a web page into a WebView,
 * using the title, URL, optional icon and optional section key passed as intent extras. onCreate
 * sets the layout, sizes the window to the display, then calls initView. initView removes any
 * fragment from the URL, adds a theme query parameter, loads the page through Tracker.loadUrl and
 * installs a client that keeps every link inside this WebView. Once a page finishes loading, the
 * client scrolls it to the section named by type. dismiss sets RESULT_OK only when isSuccess is
 * true, and then finishes.
 */
package com.evvabex.activity.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.view.CustomEditText
import com.evvabex.activity.view.DrawableTextView

class WebWindowActivity : BaseActivity() {
    private var webTitleView: DrawableTextView? = null
    private var webIconView: ImageView? = null
    private var webTitle: String? = null
    private var url: String? = null

    /**
     * Read with a default of 0, so it is never null after initView; 0 means no icon is shown.
     */
    private var iconId: Int? = null

    private var webView: WebView? = null

    private val codeInput by lazy { findViewById<CustomEditText>(R.id.code_input) }

    private val loginTitle by lazy { findViewById<ImageView>(R.id.login_title) }

    private val phoneInput by lazy { findViewById<CustomEditText>(R.id.phone_input) }

    private val xiaoyiLogo by lazy { findViewById<ImageView>(R.id.xiaoyi_logo) }

    private val loginBgImage by lazy { findViewById<ImageView>(R.id.login_bg_image) }

    private val passwordInputLayout by lazy { findViewById<LinearLayout>(R.id.password_input_layout) }

    private val loginCode by lazy { findViewById<TextView>(R.id.login_code) }

    private val loginPassword by lazy { findViewById<TextView>(R.id.login_password) }

    private val loginCodeButton by lazy { findViewById<Button>(R.id.login_code_button) }

    private val loginPasswordButton by lazy { findViewById<Button>(R.id.login_password_button) }

    private val phoneCodeInputLayout by lazy { findViewById<LinearLayout>(R.id.phone_code_input_layout) }

    private val loginPager by lazy { findViewById<ViewPager2>(R.id.login_pager) }

    private val lastPhoneTitle by lazy { findViewById<TextView>(R.id.last_phone_title) }

    private val passwordPhoneInput by lazy { findViewById<CustomEditText>(R.id.password_phone_input) }

    private val lastPasswordTitle by lazy { findViewById<TextView>(R.id.last_password_title) }

    private val passwordInput by lazy { findViewById<CustomEditText>(R.id.password_input) }

    private val leftPager by lazy { findViewById<ImageView>(R.id.leftPager) }

    private val rightPager by lazy { findViewById<ImageView>(R.id.rightPager) }

    private val inputContainerLayout by lazy { findViewById<LinearLayout>(R.id.input_container_layout) }

    private val privacyCheck by lazy { findViewById<CheckBox>(R.id.privacy_check) }

    private val privacyClauseContent by lazy { findViewById<TextView>(R.id.privacy_clause_content) }

    private val forgetPassword by lazy { findViewById<TextView>(R.id.forget_password) }

    /**
     * Section key passed to the page's pageScrollTop script; null means no scrolling is requested.
     */
    private var type: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtil.setDefaultNavigationBar(this)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.web_popwindow)
        // The window is sized to the display's full pixel width and height so the popup fills the
        // screen.
        var dm: DisplayMetrics = DisplayMetrics()
        windowManager.getDefaultDisplay().getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        window.setLayout(width,height)

        supportActionBar?.hide()
        initView()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The back button passes false, so leaving that way gives the caller no RESULT_OK.
     */
    fun dismiss(isSuccess: Boolean){
        if(isSuccess){
            setResult(RESULT_OK)
        }
        finish() // 结束当前Activity
    }

    /**
     * The !! throws on first access if the layout has no view with this id.
     */
    private val backButton by lazy { findViewById<ImageButton>(R.id.backbutton)!! }

    private fun initView() {
        webTitle = intent.getStringExtra("webview_title")
        url = intent.getStringExtra("webview_url")
        type = intent.getStringExtra("type")
        iconId = intent.getIntExtra("icon_id", 0)
        backButton.setOnClickListener {
            dismiss(false)
        }
        webTitleView = findViewById<View>(R.id.web_title) as DrawableTextView
        webIconView = findViewById<View>(R.id.web_icon) as ImageView
        webView = findViewById<View>(R.id.c_webview) as WebView
        // Because of the default 0, a missing icon_id hides the icon; any nonzero value is used as
        // a drawable resource id.
        if (iconId != null && iconId!! == 0) {
            webIconView?.visibility = View.GONE
        } else {
            webIconView?.visibility = View.VISIBLE
            webIconView?.setImageResource(iconId!!)
        }
        webTitleView?.text = webTitle ?: ""
        // url is required: a missing webview_url extra throws at this !!. Cutting at the first '#'
        // keeps the theme parameter in the query; for example "a/p?x=1#s" becomes "a/p?x=1".
        if (url!!.contains("#")) {
            url = url!!.substring(0, url!!.indexOf("#"))
        }

        //当前是否是夜间模式：1 夜间模式  或者是0 正常模式
        val isDarkMode = TextUtils.equals(getString(R.string.dark_mode_judge), "1");
        // The separator depends on whether a query exists: "a/p" becomes "a/p?theme=dark", and
        // "a/p?x=1" becomes "a/p?x=1&theme=light".
        if (isDarkMode) {
            if (url!!.contains("?")) {
                url = "$url&theme=dark"
            } else {
                url = "$url?theme=dark"
            }
        } else {
            if (url!!.contains("?")) {
                url = "$url&theme=light"
            } else {
                url = "$url?theme=light"
            }
        }
        // The first load and every later navigation go through Tracker.loadUrl on this WebView.
        url?.let { webView?.let { view -> Tracker.loadUrl(view, it) } }
        webView?.webChromeClient = WebChromeClient()
        val webSettings: WebSettings? = webView?.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
        webSettings?.javaScriptCanOpenWindowsAutomatically = true
        webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView?.webViewClient = object : WebViewClient() {
            // Loading the link here and returning true keeps navigation in this WebView. Links
            // followed this way get no theme parameter added.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                webView?.let { Tracker.loadUrl(it, url) }
                return true
            }

            // Any certificate error cancels the load, so the page is not shown.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
            }

            // Returning true reports the renderer crash as handled, so the app process is not
            // killed. After that, this WebView instance cannot be used again.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                //type不为空时，让页面滚动到对应位置
                if (null != type) {
                    webView!!.evaluateJavascript("javascript:pageScrollTop('$type')", null)
                }
            }
        }
        // Posting runs the scroll after the current UI work. It can run before the page is ready,
        // and onPageFinished repeats the call once loading completes.
        if (type != null) {
            webView?.post {
                scrollPageToTop()
            }
        }
    }

    private fun scrollPageToTop() {
        // type is placed inside single quotes in the script text without escaping.
        webView!!.evaluateJavascript("javascript:pageScrollTop('$type')", null)
    }
}
