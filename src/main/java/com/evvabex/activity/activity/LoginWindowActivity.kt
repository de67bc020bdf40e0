/*
 * Runs a full-screen login window that offers SMS-code login, phone-and-password login, and
 * third-party platform login through a two-page pager, and closes with RESULT_OK once the view
 * model reports success. Phone-code and password login both go through a captcha first; its
 * onValidate callback uses phoneMode to decide whether to request an SMS code or to submit the
 * password login. The privacy checkbox gates every login path except email; when it is unchecked,
 * a dialog is shown and its listener carries on. The country code is shared state that is kept in
 * step across both phone inputs and passed to every view-model call.
 */
package com.evvabex.activity.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.adapter.LoginPagerAdapter
import app.network.ApiUrls
import app.translate.LoginWindowViewModel
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.CustomEditText
import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaListener
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject
import popup.CountryPickerPopup
import popup.DialogHelper2
import popup.EmailLoginPopup

class LoginWindowActivity : BaseActivity() {
    /**
     * Internal so the privacy dialog listeners can tick it when the user accepts.
     */
    internal var privacyCheck: CheckBox? = null
    private var privacyClause: TextView? = null
    private var lastPhoneTitle: TextView? = null
    private var lastPasswordTitle: TextView? = null
    private var loginCodeTab: TextView? = null
    private var loginPasswordTab: TextView? = null
    private var leftPager: ImageView? = null
    private var rightPager: ImageView? = null
    private var pager: ViewPager2? = null
    private var backButton: ImageButton? = null

    // Lazy bindings for duplicate view lookups across methods
    private val codeInput: CustomEditText by lazy { findViewById<CustomEditText>(R.id.code_input)!! }
    private val passwordInput: CustomEditText by lazy { findViewById<CustomEditText>(R.id.password_input)!! }
    /**
     * Each lazy binding looks up its view on first access and throws if the id is absent, so none
     * may be read before setContentView has run in onCreate. The internal ones are also read by
     * the country listeners.
     */
    internal val passwordPhoneInput: CustomEditText by lazy { findViewById<CustomEditText>(R.id.password_phone_input)!! }
    internal val phoneInput: CustomEditText by lazy { findViewById<CustomEditText>(R.id.phone_input)!! }
    private val forgetPassword: TextView by lazy { findViewById<TextView>(R.id.forget_password)!! }
    private val loginCodeButton: Button by lazy { findViewById<Button>(R.id.login_code_button)!! }
    private val loginPasswordButton: Button by lazy { findViewById<Button>(R.id.login_password_button)!! }
    private val loginBgImage: ImageView by lazy { findViewById<ImageView>(R.id.login_bg_image)!! }
    private val xiaoyiLogo: ImageView by lazy { findViewById<ImageView>(R.id.xiaoyi_logo)!! }
    private val loginTitle: ImageView by lazy { findViewById<ImageView>(R.id.login_title)!! }
    private val phoneCodeInputLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.phone_code_input_layout)!! }
    private val passwordInputLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.password_input_layout)!! }
    private val loginPager: ViewPager2 by lazy { findViewById<ViewPager2>(R.id.login_pager)!! }
    private val privacyClauseContent: TextView by lazy { findViewById<TextView>(R.id.privacy_clause_content)!! }
    private val inputContainerLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.input_container_layout)!! }

    /**
     * Written by the get-code and password-login click handlers just before they validate it.
     */
    private var phoneNumber: String? = null
    /**
     * Stays null until initCaptcha runs. After that, every captcha attempt replaces it with a
     * freshly initialised instance.
     */
    internal var captcha: Captcha? = null
    /**
     * Token from the latest successful captcha, forwarded to the view model together with
     * captchaId.
     */
    private var captchaValidate: String? = null
    private lateinit var loginWindowViewModel: LoginWindowViewModel
    /**
     * Read when the captcha validates and when the phone privacy dialog is accepted, so the tab
     * selected at that moment decides which login is sent.
     */
    internal var phoneMode = true // 默认手机验证码登录
    private val captchaId = "YOUR_CAPTCHA_ID"
    /**
     * Holds digits only, without a leading plus. Both phone inputs display this same value.
     */
    internal var countryCode = "86" // Default country code


    /**
     * Sets up a transparent, full-screen window, binds the views, wires the observers and
     * listeners, then shows the last-used login hint.
     */
    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // 窗口背景透明
        getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 导航栏半透明
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // Must come before any findViewById call or lazy binding, or those lookups find nothing.
        setContentView(R.layout.login_popwindow)

        // 使用屏幕宽高作为窗口大小
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        // Sizes the window to the full screen pixels reported by the default display, so the popup
        // layout covers the whole screen.
        getWindow().setLayout(screenWidth, screenHeight)

        // Created before the observers below, because they subscribe to its LiveData.
        loginWindowViewModel = LoginWindowViewModel(this)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.hide()
        }

        privacyCheck = this.findViewById(R.id.privacy_check)
        privacyClause = this.findViewById(R.id.privacy_clause_content)


        leftPager = findViewById(R.id.leftPager)
        rightPager = findViewById(R.id.rightPager)
        pager = this.findViewById(R.id.login_pager)
        lastPhoneTitle = findViewById(R.id.last_phone_title)
        lastPasswordTitle = findViewById(R.id.last_password_title)
        loginCodeTab = findViewById(R.id.login_code)
        loginPasswordTab = findViewById(R.id.login_password)
        backButton = findViewById(R.id.backbutton)

        phoneMode = true

        // Any successful login, whether by phone, password or platform, ends here: the caller gets
        // RESULT_OK and the window closes. A false value is ignored.
        loginWindowViewModel.getLoginSuccessData().observe(this) { success ->
            if (success) {
                setResult(RESULT_OK)
                finish()
            }
        }

        // setupPager reads the stored login method for the adapter. setupInputs calls
        // switchLoginMode, which sets which input layout is visible at the start.
        setupPager()
        setListener()
        setupInputs()
        setupPasswordInputs()

        initLastLoginTitle()
        DataTrackingUtil.trackSimpleEvent("show_login_popwindow")
    }

    /**
     * Shows a "last used" marker above the matching tab, based on the stored login_method.
     * "phone_code" and "password" each reveal one title, and an empty value hides both. Any other
     * value, including a non-string preference that casts to null, leaves the layout defaults
     * untouched.
     */
    private fun initLastLoginTitle() {
        val loginMethod = PreferenceHelper.get(this, "login_method", "") as? String
        Logger.d("initLastLoginTitle: loginMethod=$loginMethod")

        // 确保在视图创建后执行
        if (lastPhoneTitle != null) {
            // Posted to the view's queue so the visibility change runs after the current layout
            // pass.
            lastPhoneTitle!!.post(Runnable {
                // 根据登录方式设置 title 的可见性
                when (loginMethod) {
                    "phone_code" -> {
                        // 手机验证码登录
                        if (lastPhoneTitle != null) {
                            lastPhoneTitle!!.visibility = View.VISIBLE
                        }
                    }

                    "password" -> {
                        // 密码登录
                        if (lastPasswordTitle != null) {
                            lastPasswordTitle!!.visibility = View.VISIBLE
                        }
                    }

                    "" -> {
                        // 没有登录记录，隐藏标题
                        if (lastPhoneTitle != null) {
                            lastPhoneTitle!!.visibility = View.GONE
                        }
                        if (lastPasswordTitle != null) {
                            lastPasswordTitle!!.visibility = View.GONE
                        }
                    }

                    else -> {}
                }
            })
        }
    }

    /**
     * Returns true straight away if the box is ticked. Otherwise it shows the privacy dialog and
     * returns false, so the caller must stop. Accepting the dialog only ticks the box and does not
     * retry the platform login, so the user has to tap again.
     */
    private fun checkPrivacyAgreed(type: String?): Boolean {
        if (privacyCheck!!.isChecked) {
            return true
        }
        // The listener is built before the dialog exists, so it receives this holder and reads the
        // dialog from it later in order to dismiss it.
        val dialogHolder = Ref.ObjectRef<Dialog?>()
        val builder =
            DialogHelper2.factory.createCustomDialog(this, resources.getString(R.string.alert_title),
                resources.getString(R.string.privacy_clause_alert) + "<font color=\"#00BD58\"><u>" + resources.getString(
                    R.string.privacy_clause_alert_title
                ) + "</u></font>",
                PrivacyDialogListener(dialogHolder, this)
            )
        // Fills the holder before show(), so a button click can always reach the dialog.
        dialogHolder.element = builder

        // 给AlertDialog设置背景
        val dialogWindow = builder.window
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(R.drawable.white_card_bg_r12)
        }
        (dialogHolder.element as AlertDialog?)!!.show()
        return false
    }

    /**
     * Same dialog as checkPrivacyAgreed, but its listener resumes the pending phone-code or
     * password login once the user accepts.
     */
    private fun checkPhonePrivacyAgreed(): Boolean {
        if (privacyCheck!!.isChecked) {
            return true
        }
        val dialogHolder = Ref.ObjectRef<Dialog?>()
        val builder =
            DialogHelper2.factory.createCustomDialog(this, resources.getString(R.string.alert_title),
                resources.getString(R.string.privacy_clause_alert) + "<font color=\"#00BD58\"><u>" + resources.getString(
                    R.string.privacy_clause_alert_title
                ) + "</u></font>",
                PhoneLoginDialogListener(dialogHolder, this)
            )
        dialogHolder.element = builder

        // 给AlertDialog设置背景
        val dialogWindow = builder.window
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(R.drawable.white_card_bg_r12)
        }
        (dialogHolder.element as AlertDialog?)!!.show()
        return false
    }

    /**
     * Hides the soft keyboard on every touch-down anywhere in the window, before the touched view
     * receives the event.
     */
    public override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            KeyboardUtils2.hideCurrentKeyboard(this)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Wires the privacy link, the checkbox tracking, the back button, the two mode tabs and the
     * pager arrows. Each nullable view is skipped if its lookup returned null.
     */
    private fun setListener() {
        if (privacyClause != null) {
            privacyClause!!.setOnClickListener(View.OnClickListener { v ->
                Tracker.onClick(v)
                val intent = Intent(
                    this@LoginWindowActivity,
                    CommonWebActivity::class.java
                )
                intent.putExtra(
                    "webview_url",
                    ApiUrls.getPrivacyUrl(KeyboardUtils2.getLanguageConstant(this@LoginWindowActivity))
                )
                intent.putExtra("webview_title", getString(R.string.privacy_clause_title))
                startActivity(intent)
            })
        }

        privacyCheck!!.setOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                Tracker.onCheckedChanged(buttonView, isChecked)
                if (isChecked) {
                    DataTrackingUtil.trackSimpleEvent("click_agree_protocal")
                }
            })

        // Passes false, so no result is set and the caller receives the activity's default,
        // RESULT_CANCELED.
        if (backButton != null) {
            backButton!!.setOnClickListener(View.OnClickListener { v ->
                Tracker.onClick(v)
                dismiss(false)
            })
        }


        if (loginCodeTab != null) {
            loginCodeTab!!.setOnClickListener(View.OnClickListener { v ->
                Tracker.onClick(v)
                phoneMode = true
                switchLoginMode(true)
            })
        }

        if (loginPasswordTab != null) {
            loginPasswordTab!!.setOnClickListener(View.OnClickListener { v ->
                Tracker.onClick(v)
                phoneMode = false
                switchLoginMode(false)
            })
        }

        // Swiping is turned off, so the arrows are the only way to change page.
        if (pager != null) {
            pager!!.setUserInputEnabled(false)
        }
        // Page 0 shows the left arrow disabled and the right arrow enabled. The right arrow sets
        // page 1 and does the reverse.
        if (leftPager != null) {
            leftPager!!.setOnClickListener(View.OnClickListener { v ->
                Tracker.onClick(v)
                if (pager != null) {
                    pager!!.setCurrentItem(0)
                }
                if (leftPager != null) {
                    leftPager!!.setImageResource(R.drawable.icon_left_unable)
                }
                if (rightPager != null) {
                    rightPager!!.setImageResource(R.drawable.icon_right_enable)
                }
            })
        }
        if (rightPager != null) {
            rightPager!!.setOnClickListener(View.OnClickListener { v ->
                Tracker.onClick(v)
                if (pager != null) {
                    pager!!.setCurrentItem(1)
                }
                if (rightPager != null) {
                    rightPager!!.setImageResource(R.drawable.icon_right_unable)
                }
                if (leftPager != null) {
                    leftPager!!.setImageResource(R.drawable.icon_left_enable)
                }
            })
        }
    }

    /**
     * Only a successful close sets RESULT_OK. Either way the activity finishes.
     */
    fun dismiss(isSuccess: Boolean) {
        if (isSuccess) {
            setResult(RESULT_OK)
        }
        finish()
    }

    /**
     * Fills the pager with platform login choices. The adapter also receives the stored login
     * method.
     */
    private fun setupPager() {
        // A hard cast, unlike the safe cast in initLastLoginTitle: a non-string preference throws
        // here.
        val method: String = PreferenceHelper.get(this, "login_method", "") as String
        val pagerAdapter = LoginPagerAdapter(this, method,
            object : LoginPagerAdapter.LoginMethodListener {
                override fun onLoginMethodSelected(platform: String) {
                    // Email login opens its own popup and skips the privacy check.
                    if ("email".equals(platform)) {
                        // 显示邮箱登录弹窗
                        val emailLoginPopup = EmailLoginPopup(this@LoginWindowActivity)
                        emailLoginPopup.show()
                        return
                    }
                    // An unticked box shows the dialog and returns false, so nothing is sent in
                    // that case.
                    if (checkPrivacyAgreed(platform)) {
                        loginWindowViewModel.loginWithPlatform(platform)
                    }
                }
            }
        )
        if (pager != null) {
            pager!!.setAdapter(pagerAdapter)
        }
    }

    /**
     * Sets up the SMS-code form. The phone watcher turns the get-code control on or off, the code
     * watcher turns the login button on or off, and the view-model observers then drive the code
     * control's state, text and colour.
     */
    private fun setupInputs() {
        // Disable the phone code view initially
        codeInput.setPhoneCodeEnabled(false)

        // Disable the login button initially
        loginCodeButton.setEnabled(false)


        // Starts in SMS mode, since phoneMode is true at this point.
        switchLoginMode(phoneMode)

        // set default country code
        phoneInput.setCountryCodeText(countryCode)

        // Setup phone input listener
        phoneInput.setTextWatcherListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Whitespace-only input counts as empty under the trim predicate. For example, "  "
            // disables the code control and turns it grey, while "1" enables it and turns it
            // green.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s.toString()
                if (text.trim { it <= ' ' }.isNotEmpty()) {
                    codeInput.setPhoneCodeEnabled(true)
                    codeInput.getPhoneCodeText()
                        .setTextColor(ContextCompat.getColor(this@LoginWindowActivity, R.color.text_green))
                } else {
                    codeInput.setPhoneCodeEnabled(false)
                    codeInput.getPhoneCodeText()
                        .setTextColor(ContextCompat.getColor(this@LoginWindowActivity, R.color.text88))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Setup code input listener
        codeInput.setTextWatcherListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // The button follows whether the code is non-blank. For example, "" disables it with
            // the grey background, and "1234" enables it with the green one.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s.toString()
                if (text.trim { it <= ' ' }.isNotEmpty()) {
                    loginCodeButton.setEnabled(true)
                    loginCodeButton.setBackground(
                        ContextCompat.getDrawable(
                            this@LoginWindowActivity,
                            R.drawable.green_radius26_but
                        )
                    )
                    loginCodeButton.setTextColor(ContextCompat.getColor(this@LoginWindowActivity, R.color.white))
                } else {
                    loginCodeButton.setEnabled(false)
                    loginCodeButton.setBackground(
                        ContextCompat.getDrawable(this@LoginWindowActivity, R.drawable.garyc4_bg_r26)
                    )
                    loginCodeButton.setTextColor(ContextCompat.getColor(this@LoginWindowActivity, R.color.bt_unable))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Observe ViewModel states
        loginWindowViewModel.getPhoneButtonEnabledData()
            .observe(this, Observer { enabled ->
                if (enabled) {
                    // The view model can later override the enabled state, text and colour set by
                    // the phone watcher. Whichever update arrives last is the one shown.
                    codeInput.setPhoneCodeEnabled(true)
                } else {
                    codeInput.setPhoneCodeEnabled(false)
                }
            })

        loginWindowViewModel.getPhoneButtonTextData()
            .observe(this, Observer { text -> codeInput.getPhoneCodeText().setText(text) })


        loginWindowViewModel.getPendingStateData().observe(
            this
        ) { color -> codeInput.getPhoneCodeText().setTextColor(color) }

        // Setup code button action
        codeInput.setPhoneCodeClickListener(View.OnClickListener { v ->
            Tracker.onClick(v)
            // Cached before validation. Any non-empty string of digits passes the check below, for
            // example "123".
            phoneNumber = phoneInput.getEditText()

            if (TextUtils.isEmpty(phoneNumber) || !StringUtils.isAllDigits(phoneNumber)) {
                ToastUtils.showLongToast(
                    this@LoginWindowActivity,
                    getString(R.string.login_phone_format)
                )
            } else {
                // Start captcha validation which will eventually trigger phone code send
                initCaptcha()
                // The captcha's onValidate, with phoneMode true, then asks the view model to send
                // the SMS code.
                captcha?.validate()
            }

            // Tracked on every tap, whether or not the number passed validation.
            DataTrackingUtil.trackSimpleEvent("click_get_phone_validcode")
        })

        // Phone input country selection
        phoneInput.setCountryCodeClickListener(View.OnClickListener { v ->
            Tracker.onClick(v)
            // The popup opens on the current code. PhoneCountryListener writes the selection back.
            val popup = CountryPickerPopup(
                this@LoginWindowActivity,
                countryCode, PhoneCountryListener(this@LoginWindowActivity)
            )
            popup.showPopup()
        })

        // Setup phone login button
        loginCodeButton.setOnClickListener(View.OnClickListener { v ->
            Tracker.onClick(v)
            // When the box is unticked, the dialog's listener calls submitPhoneLogin itself after
            // the user accepts. In that case trackLoginType is not called.
            if (checkPhonePrivacyAgreed()) {
                trackLoginType("phone")
                submitPhoneLogin()
            }
            DataTrackingUtil.trackSimpleEvent("click_login_btn")
        })
    }

    /**
     * Switches the visible form and the tab styling. The selected tab gets the normal text colour
     * and the underline background. It also pushes countryCode into both phone inputs, so a
     * country picked in one mode appears in the other.
     */
    private fun switchLoginMode(usePhoneLogin: Boolean) {
        //update country code view
        passwordPhoneInput.setCountryCodeText(countryCode)
        phoneInput.setCountryCodeText(countryCode)

        // Hides the keyboard so it does not stay attached to a field that is about to be hidden.
        KeyboardUtils2.hideCurrentKeyboard(this@LoginWindowActivity)

        if (usePhoneLogin) {
            if (loginCodeTab != null) {
                loginCodeTab!!.setTextColor(
                    this.getResources().getColor(R.color.web_text_normally)
                )
            }
            if (loginPasswordTab != null) {
                loginPasswordTab!!.setTextColor(getResources().getColor(R.color.ai_model_name))
            }
            phoneCodeInputLayout.visibility = View.VISIBLE
            passwordInputLayout.visibility = View.GONE

            if (loginCodeTab != null) {
                loginCodeTab!!.setBackground(
                    ContextCompat.getDrawable(
                        this@LoginWindowActivity,
                        R.drawable.text_underline
                    )
                )
            }
            if (loginPasswordTab != null) {
                loginPasswordTab!!.setBackground(null)
            }
        } else {
            if (loginCodeTab != null) {
                loginCodeTab!!.setTextColor(
                    this.getResources().getColor(R.color.ai_model_name)
                )
            }
            if (loginPasswordTab != null) {
                loginPasswordTab!!.setTextColor(
                    this.getResources().getColor(R.color.web_text_normally)
                )
            }
            phoneCodeInputLayout.visibility = View.GONE
            passwordInputLayout.visibility = View.VISIBLE

            if (loginPasswordTab != null) {
                loginPasswordTab!!.setBackground(
                    ContextCompat.getDrawable(this@LoginWindowActivity, R.drawable.text_underline)
                )
            }
            if (loginCodeTab != null) {
                loginCodeTab!!.setBackground(null)
            }
        }
    }

    /**
     * Sends the phone and code with the current countryCode. Either value being empty shows a
     * toast instead of sending.
     */
    internal fun submitPhoneLogin() {
        val phone = phoneInput.getEditText()
        val code = codeInput.getEditText()
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
            loginWindowViewModel.loginWithPhoneCode(phone, code, countryCode)
        } else {
            ToastUtils.showLongToast(this, getString(R.string.fill_in_phone_number_and_code))
        }
    }

    /**
     * Sends a "login" event whose JSON body is {"type": type}. The JSONException is only logged.
     */
    private fun trackLoginType(type: String) {
        val `object` = JSONObject()
        try {
            `object`.put("type", type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        DataTrackingUtil.trackEventObject(
            "login",
            `object`
        )
    }

    /**
     * Builds a fresh captcha configuration and replaces captcha. Callers must call validate()
     * afterwards. The result arrives asynchronously in onValidate.
     */
    internal fun initCaptcha() {
        val config = CaptchaConfiguration.Builder()
            .captchaId(captchaId)
            .mode(CaptchaConfiguration.ModeType.MODE_INTELLIGENT_NO_SENSE)
            .listener(object : CaptchaListener {
                override fun onCaptchaShow() {
                }

                override fun onClose(closeType: Captcha.CloseType?) {
                }

                // Only this callback moves the login forward. Close and error callbacks do
                // nothing, so a failed or dismissed captcha leaves the form as it was.
                override fun onValidate(result: String, validate: String, msg: String) {
                    captchaValidate = validate
                    // phoneMode is read when the callback fires, not when the captcha started. In
                    // password mode, the current password inputs are submitted together with the
                    // token.
                    if (phoneMode) {
                        val phone = phoneInput.getEditText()
                        loginWindowViewModel.requestPhoneCode(
                            phone, countryCode, captchaValidate!!, captchaId
                        )
                    } else {
                        val phone = passwordPhoneInput.getEditText()
                        val password = passwordInput.getEditText()
                        loginWindowViewModel.loginWithPassword(
                            phone,
                            null,
                            password,
                            countryCode,
                            captchaValidate!!,
                            captchaId
                        )
                    }
                }

                override fun onError(code: Int, msg: String?) {
                }
            })
            .build(this)

        // The configuration is applied to the library's shared instance, and that instance is
        // stored.
        captcha = Captcha.getInstance().init(config)
    }

    /**
     * Sets up the password form. Either watcher enables the login button only when both fields
     * have content. The click handler checks privacy, password length and phone format, and then
     * starts the captcha, which submits the login.
     */
    private fun setupPasswordInputs() {

        // Phone number input setup for password login
        // set default country code
        passwordPhoneInput.setCountryCodeText(countryCode)

        // Phone input country selection
        passwordPhoneInput.setCountryCodeClickListener(View.OnClickListener { v ->
            Tracker.onClick(v)
            val popup = CountryPickerPopup(
                this@LoginWindowActivity,
                countryCode, PasswordCountryListener(this@LoginWindowActivity)
            )
            popup.showPopup()
        })

        // Phone number input TextWatcher
        passwordPhoneInput.setTextWatcherListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // The phone is trimmed but the password length is taken raw. For example, phone "138"
            // with password "" disables the button, and phone "138" with password "a" enables it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val phone = s.toString()
                if (phone.trim { it <= ' ' }.isNotEmpty() && passwordInput.getEditText().length > 0) {
                    loginPasswordButton.setEnabled(true)
                    loginPasswordButton.setBackground(
                        ContextCompat.getDrawable(
                            this@LoginWindowActivity,
                            R.drawable.green_radius26_but
                        )
                    )
                    loginPasswordButton.setTextColor(getResources().getColor(R.color.white))
                } else {
                    loginPasswordButton.setEnabled(false)
                    loginPasswordButton.setBackground(
                        ContextCompat.getDrawable(this@LoginWindowActivity, R.drawable.garyc4_bg_r26)
                    )
                    loginPasswordButton.setTextColor(getResources().getColor(R.color.login_bt_unable))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Password input TextWatcher
        passwordInput.setTextWatcherListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val password = s.toString()
                if (password.trim { it <= ' ' }.isNotEmpty() && passwordPhoneInput.getEditText().length > 0) {
                    loginPasswordButton.setEnabled(true)
                    loginPasswordButton.setBackground(
                        ContextCompat.getDrawable(
                            this@LoginWindowActivity,
                            R.drawable.green_radius26_but
                        )
                    )
                    loginPasswordButton.setTextColor(getResources().getColor(R.color.white))
                } else {
                    loginPasswordButton.setEnabled(false)
                    loginPasswordButton.setBackground(
                        ContextCompat.getDrawable(this@LoginWindowActivity, R.drawable.garyc4_bg_r26)
                    )
                    loginPasswordButton.setTextColor(getResources().getColor(R.color.login_bt_unable))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Setup password login button
        loginPasswordButton.setOnClickListener(View.OnClickListener { v ->
            Tracker.onClick(v)
            // Privacy comes first. The phone dialog listener re-enters at the captcha step once
            // the user accepts.
            if (!checkPhonePrivacyAgreed()) {
                return@OnClickListener
            }

            // The phone must then be exactly 11 digits. For example, "1380013800" has 10 digits
            // and is rejected.
            phoneNumber = passwordPhoneInput.getEditText()
            val passwordValue = passwordInput.getEditText()

            // Fewer than 8 characters is rejected. For example, "abc1234" (7 characters) shows the
            // format toast.
            if ((passwordValue?.length ?: 0) < 8) {
                ToastUtils.showLongToast(
                    this@LoginWindowActivity,
                    getString(R.string.invalid_password_format)
                )
                return@OnClickListener
            }

            // Validate phone number
            if (TextUtils.isEmpty(phoneNumber) || !StringUtils.isAllDigits(phoneNumber) || phoneNumber!!.length != 11) {
                ToastUtils.showLongToast(
                    this@LoginWindowActivity,
                    getString(R.string.login_phone_format)
                )
                return@OnClickListener
            }

            // Start captcha validation which will trigger login
            initCaptcha()
            // The captcha's onValidate sees phoneMode false and calls loginWithPassword.
            captcha?.validate()
        })

        // Forget password action
        forgetPassword.setOnClickListener(View.OnClickListener { v ->
            Tracker.onClick(v)
            // Opens password recovery with login_type "phone". This window stays open underneath.
            val intent = Intent(
                this@LoginWindowActivity,
                ForgetPasswordActivity::class.java
            )
            intent.putExtra("login_type", "phone")
            startActivity(intent)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // captcha is still null if no captcha was ever started. The catch lets teardown finish in
        // that case.
        try {
            captcha!!.destroy()
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
