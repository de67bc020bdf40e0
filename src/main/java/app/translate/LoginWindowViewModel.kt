/*
 * Drives the sign-in screens through LiveData. Each action launches a coroutine in viewModelScope
 * that awaits an AuthApi call returning a Result, then updates LiveData or shows a toast. Sending
 * a code stores verifyId and locks the code button behind a countdown; a later code login or code
 * check sends that verifyId back, and a passed check stores verifyToken for the password reset.
 * All logins share one path that saves the token, loads the user and publishes the outcome, and
 * all failures share one toast routine.
 */
package app.translate

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.AuthApi
import app.network.ErrorModels
import app.network.HttpException
import app.network.Result
import app.network.UserLoader
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import com.evvabex.activity.R
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.AccessToken
import com.evvabex.activity.model.AuthLoginModel
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sign-in state shared by the login window, the email popup and the password screens. It asks
 * AuthApi for phone and email codes (the get-code control then counts down 60 s), logs in by code,
 * password or platform, checks codes and passwords, and resets or sets the password. A login keeps
 * the token, loads the user, remembers the method in "login_method" and tells the app through the
 * "com.evvabex.userlog" broadcast before loginSuccessData turns true.
 */
class LoginWindowViewModel(private val context: Context) : ViewModel() {
    private val authApi = AuthApi()
    /**
     * Set only to true, and only after the user is stored and the broadcast sent.
     */
    private val loginSuccessData = MutableLiveData<Boolean>()
    private val phoneButtonEnabledData = MutableLiveData<Boolean>()
    private val phoneButtonTextData = MutableLiveData<String>()
    /**
     * Carries a resolved colour int for the code button, not a state code: text88 while counting
     * down, text_green once it ends.
     */
    private val pendingStateData = MutableLiveData<Int>()
    private val verifyCodeData = MutableLiveData<Boolean>()
    private val verifyPasswordData = MutableLiveData<Boolean>()
    /**
     * Public and mutable, unlike the others; it gets true or false after each resetPassword or
     * setPassword.
     */
    val resetPasswordData = MutableLiveData<Boolean>()

    /** The verify_id of the last code sent; the code login and the code check send it back. */
    var verifyId: String? = null
        private set

    /** The verify_token a passed code check returned, for the password reset. */
    var verifyToken: String? = null
        private set

    private var countDown: CountDownTimer? = null

    fun getLoginSuccessData(): LiveData<Boolean> = loginSuccessData
    fun getPhoneButtonEnabledData(): LiveData<Boolean> = phoneButtonEnabledData
    fun getPhoneButtonTextData(): LiveData<String> = phoneButtonTextData
    fun getPendingStateData(): LiveData<Int> = pendingStateData
    fun getVerifyCodeData(): LiveData<Boolean> = verifyCodeData
    fun getVerifyPasswordData(): LiveData<Boolean> = verifyPasswordData

    fun requestPhoneCode(phone: String?, countryCode: String?, validate: String, captchaId: String) {
        // The last argument is the code's purpose: this method asks for a login code, the next one
        // for a reset_password code.
        sendCode { authApi.sendSmsCode(phone, countryCode, captchaId, validate, "login") }
    }

    fun requestVerifyPhoneCode(phone: String?, countryCode: String?, validate: String?, captchaId: String?) {
        sendCode { authApi.sendSmsCode(phone, countryCode, captchaId, validate, "reset_password") }
    }

    fun requestEmailCode(email: String?, validate: String?, captchaId: String?, type: String?) {
        sendCode { authApi.sendEmailCode(email, captchaId, validate, type) }
    }

    fun loginWithPhoneCode(phone: String?, code: String?, countryCode: String?) {
        // Sends the verifyId from the last successful code request, so a code must have been
        // requested through this view model first; otherwise it is null.
        login("phone_code") { authApi.loginBySms(phone, code, countryCode, verifyId) }
    }

    fun loginWithPassword(phone: String?, email: String?, password: String?, countryCode: String?, validate: String?, captchaId: String?) {
        login("password") { authApi.loginByPassword(email, phone, countryCode, password, captchaId, validate) }
    }

    fun loginWithEmailCode(email: String?, code: String?, captchaId: String?) {
        login("email") { authApi.loginByEmail(email, code, verifyId, captchaId) }
    }

    /**
     * Platform sign-in: the platform's own app authorises the user, then the server exchanges the
     * platform token for the app's token.
     */
    fun loginWithPlatform(platform: String) {
        val target = ShareSDK.getPlatform(platform)
        target.setPlatformActionListener(object : PlatformActionListener {
            override fun onComplete(p: Platform, action: Int, res: HashMap<String, Any>?) {
                // The login window's "last used" readers know these keys, not the SDK's names.
                login(when (platform) { "Wechat" -> "weixin"; "SinaWeibo" -> "weibo"; "GooglePlus" -> "google"; else -> platform.lowercase() }) {
                    // Sends the token and user id read from p.db, together with the device model
                    // and device id.
                    authApi.oauthLogin(p.db.token, platform, p.db.userId, Build.MODEL, SdkUtil.getDeviceId(context))
                }
            }

            override fun onError(p: Platform, action: Int, t: Throwable?) {
                // The listener may be called off the main thread; launching in viewModelScope
                // moves the toast onto the main dispatcher.
                viewModelScope.launch { ToastUtils.showLongToast(context, context.getString(R.string.login_failed)) }
            }

            // A cancelled authorisation ends silently, with no toast and no LiveData change.
            override fun onCancel(p: Platform, action: Int) {
            }
        })
        target.authorize()
    }

    fun verifyCodes(phone: String?, countryCode: String?, email: String?, code: String?) {
        viewModelScope.launch {
            val result = authApi.verifyCode(phone, countryCode, email, code, "reset_password", verifyId)
            if (result is Result.ResultSuccess) {
                // A success whose data is not a map still reports true but leaves verifyToken
                // null.
                verifyToken = (result.data as? Map<*, *>)?.get("verify_token") as String?
                verifyCodeData.value = true
            } else {
                showError(result)
                verifyCodeData.value = false
            }
        }
    }

    fun verifyPassword(password: String?) {
        viewModelScope.launch {
            val result = authApi.verifyPassword(password)
            if (result !is Result.ResultSuccess) {
                showError(result)
            }
            // The failure toast appears before the false value is published.
            verifyPasswordData.value = result is Result.ResultSuccess
        }
    }

    /**
     * verifyId and verifyToken here are parameters that shadow the properties; setPassword is what
     * passes the stored ones.
     */
    fun resetPassword(password: String?, phone: String?, email: String?, verifyId: String?, verifyToken: String?, oldPassword: String? = null) {
        viewModelScope.launch {
            val result = authApi.resetPassword(phone, email, password, verifyId, verifyToken, oldPassword)
            if (result !is Result.ResultSuccess) {
                showError(result)
            }
            resetPasswordData.value = result is Result.ResultSuccess
        }
    }

    /**
     * The signed-in user's new password; the old one (checked by verifyPassword beforehand) goes
     * with it, and so do the code check's verify id and token when there was one.
     */
    fun setPassword(password: String?, oldPassword: String?) {
        // Phone and email come from the signed-in user; with no user both are null.
        val user = UserManager.getInstance().userInfo
        resetPassword(password, user?.phone_num, user?.email, verifyId, verifyToken, oldPassword)
    }

    private fun sendCode(request: suspend () -> Result) {
        // The button goes off before the request and stays off while the call runs; only a failure
        // or the end of the countdown turns it on again.
        phoneButtonEnabledData.value = false
        viewModelScope.launch {
            val result = request()
            if (result is Result.ResultSuccess) {
                // Each successful send replaces verifyId, so later logins and checks send the
                // newest one.
                verifyId = (result.data as? Map<*, *>)?.get("verify_id") as String?
                ToastUtils.showLongToast(context, context.getString(R.string.send_has_code))
                startCountDown()
            } else {
                showError(result)
                phoneButtonEnabledData.value = true
            }
        }
    }

    private fun startCountDown() {
        // Cancels any running countdown, so a resend restarts from 60 and no two timers write the
        // label.
        countDown?.cancel()
        pendingStateData.value = ContextCompat.getColor(context, R.color.text88)
        countDown = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: the first tick near 60,000 ms shows 60 and 1,200 ms
                // left shows 2, so the label never reads 0.
                phoneButtonTextData.value = "${(millisUntilFinished + 999) / 1000}${context.getString(R.string.reacquire)}"
            }

            override fun onFinish() {
                phoneButtonTextData.value = context.getString(R.string.get_verification_code)
                pendingStateData.value = ContextCompat.getColor(context, R.color.text_green)
                phoneButtonEnabledData.value = true
            }
        }.start()
    }

    private fun login(method: String, request: suspend () -> Result) {
        viewModelScope.launch {
            val result = request()
            val data = (result as? Result.ResultSuccess)?.data
            // The success data may be the token itself or an AuthLoginModel holding it; any other
            // data, or a failure, leaves token null.
            val token = data as? AccessToken ?: (data as? AuthLoginModel)?.token
            val user = token?.user_id?.let {
                // The token is saved before the user load, so that load runs with it already held.
                UserManager.getInstance().saveAuthToken(token)
                // The user load runs on the IO dispatcher; a null result from it counts as a
                // failed login below.
                withContext(Dispatchers.IO) { UserLoader.loadUserInfoWithOptions(context, it, "", false, true) }
            }
            if (user == null) {
                if (result is Result.ResultSuccess) {
                    // An accepted login whose answer had no token, or whose user could not be
                    // loaded, clears the stored token and shows the generic failure.
                    UserManager.getInstance().clearAccessToken()
                    ToastUtils.showLongToast(context, context.getString(R.string.login_failed))
                } else {
                    showError(result)
                }
                return@launch
            }
            // uuid and login_method are stored before the broadcast, so its receivers already find
            // them.
            PreferenceHelper.put(context, "uuid", user.id)
            PreferenceHelper.put(context, "login_method", method)
            DataTrackingUtil.setUserUniqueId(user.id)
            // setPackage limits the broadcast to this app's own receivers.
            context.sendBroadcast(Intent("com.evvabex.userlog").setPackage(context.packageName))
            loginSuccessData.value = true
        }
    }

    /**
     * Shows the server's "message" when the failed answer has one (an HTTP error's errorDetail, or
     * the body of an answer with a nonzero rc), else the generic failure.
     */
    private fun showError(result: Result) {
        val exception = (result as? Result.ResultError)?.exception
        val detail = ((exception as? HttpException)?.errorDetail as? ErrorModels.ErrorDetail)?.message
        // Otherwise the exception message is tried as JSON: {"rc":"3","message":"Wrong code"}
        // shows "Wrong code". Plain text, a null message or a missing field gives "", and then the
        // generic login_failed text.
        val message = detail ?: try { JSONObject(exception?.message ?: "").optString("message") } catch (e: Exception) { "" }
        ToastUtils.showLongToast(context, message.ifEmpty { context.getString(R.string.login_failed) })
    }

    override fun onCleared() {
        // Stops the timer so its ticks no longer write LiveData once the view model is cleared.
        countDown?.cancel()
    }
}
