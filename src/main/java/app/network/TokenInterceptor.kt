/*
 * Keeps the stored access token usable before each OkHttp request goes out, and reacts to 401
 * replies afterwards. intercept lets listed paths through untouched, starts a server-time sync,
 * then picks at most one of three signed token calls: upgrade, refresh or device token. It puts
 * the current Authorization header on the request when that call reports success. Each token call
 * builds an unsigned call only to sign its request, cancels it, rebuilds it with the signature
 * headers and runs it synchronously. Token work locks on the class object, so every interceptor
 * instance shares one lock, and all expiry checks use server time derived from
 * AppInitializer.serverTimeGap.
 */
@file:Suppress("DEPRECATION_ERROR")

package app.network

import app.api.AuthApi
import app.core.AppInitializer
import app.util.ExpireTime
import android.text.TextUtils
import com.evvabex.activity.R
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.AccessToken
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.GsonUtils
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * The tokens themselves live in UserManager. The lead times are read from preferences once, when
 * an instance is built, so a changed preference only affects interceptors created later.
 */
class TokenInterceptor : Interceptor {
    private val authApi = AuthApi()

    /**
     * A stored zero means no override; a non-zero value becomes the device-token lead in minutes
     * below.
     */
    private val deviceTokenExpire =
        PreferenceHelper.get(AppInitializer.context, "deviceTokenExpire", 0) as Int

    private val tokenExpire =
        PreferenceHelper.get(AppInitializer.context, "tokenExpire", 0) as Int

    //是否需要刷新
    private val tokenRefreshLeadMinutes: Long =
        if (tokenExpire != 0)
            /**
             * A stored tokenExpire of 15 makes the access token count as near expiry 15 minutes
             * before expires_at; a stored zero falls back to 10 minutes.
             */
            tokenExpire.toLong()
        else
            10
    /**
     * Fixed wider window, used only for the force-refresh path: there, a token with under 60
     * minutes left is refreshed with force.
     */
    private val tokenUpgradeLeadMinutes: Long = 60

    //设备令牌提前刷新的分钟数
    private val deviceRefreshLeadMinutes = if (deviceTokenExpire != 0)
        /**
         * Same fallback pattern: a stored zero gives a 5-minute lead before a device token is
         * fetched.
         */
        deviceTokenExpire.toLong()
    else
        5
    /**
     * Converts expires_at to epoch milliseconds and subtracts server time. With a 10-minute lead,
     * 480,000 ms left is below 600,000 ms, so it returns true and a refresh is needed.
     */
    private fun isTokenNearExpiry(): Boolean {
        //如果返回true,就需要刷新
        val token = UserManager.instance.accessToken
        return ExpireTime.toEpochSeconds(token?.expires_at)
            .times(1000) - currentServerTime() < TimeUnit.MINUTES.toMillis(
            tokenRefreshLeadMinutes
        )
    }

    /**
     * Same arithmetic against the fixed 60-minute lead, so it is true whenever isTokenNearExpiry
     * is true and tokenRefreshLeadMinutes is 60 or less.
     */
    private fun isTokenUpgradeDue(): Boolean {
        val token = UserManager.instance.accessToken
        return ExpireTime.toEpochSeconds(token?.expires_at)
            .times(1000) - currentServerTime() < TimeUnit.MINUTES.toMillis(
            tokenUpgradeLeadMinutes
        )
    }

    /**
     * Clears user info and the stored access token, then calls UserManager.logout and logs the
     * reason. It does nothing when no access token is stored, so a second 401 after logout adds no
     * further logout. force blanks the reason, and an empty reason becomes the localized
     * expired-token text.
     */
    private fun logout(reason: String = "", force: Boolean = false) {
        synchronized(TokenInterceptor::class.java) {
            if (UserManager.instance.accessToken != null) {
                var rr = reason
                UserManager.instance.userInfo = null
                UserManager.instance.clearAccessToken()
                if (force) {
                    rr = ""
                } else if (TextUtils.isEmpty(rr)) {
                    rr = AppInitializer.context.getString(R.string.wrong_token_expired)
                }

                UserManager.instance.logout()
                AgentLogger.logUser("logout", "tokenExpired $rr" )
            }
        }
    }


    /**
     * Returns true with no network call when the token is not near expiry and force is false, and
     * false when no refresh token is stored. On a successful reply the parsed body replaces the
     * stored token. Any other reply goes to handleErrorResponse, which logs out on 401. Exceptions
     * are logged and give false.
     */
    private fun refreshAccessToken(force: Boolean): Boolean {

        val iz = AtomicBoolean(false)
        synchronized(TokenInterceptor::class.java) {
            // Checked inside the lock, so a thread that waited while another thread refreshed sees
            // the new expiry and skips a second refresh.
            if (!isTokenNearExpiry() && !force) {
                return true
            }
            val token = UserManager.instance.accessToken
            val refreshToken = token?.refresh_token
            if (refreshToken.isNullOrEmpty()) {
                Logger.d("refreshToken is null")
                return false
            }
            // These four values are captured once, so the signature and the headers sent with it
            // carry the same trace id, device id, agent and time.
            val traceId = UUID.randomUUID().toString()
            val deviceId = SdkUtil.getUUID(AppInitializer.context)
            val ts = currentServerTime()
            val agent = AuthInterceptor.userAgent()
            try {
                var call = authApi.refreshTokenCall(UserManager.instance.accessToken?.refresh_token, emptyMap())
                    ?: run{
                        return false
                    }
                // ts is used both in the signature and in the X-Signature header text next to it.
                val signature = RequestSigner.INSTANCE.signRequest(call.request(), agent, deviceId, traceId, ts.toLong())
                val checkMap = mapOf(
                    "X-Signature" to "sign=$signature;time=$ts",
                    "User-Agent" to agent,
                    "Device-Id" to deviceId,
                    "X-Request-ID" to traceId
                )
                //签名调用取消
                call.cancel()
                // The unsigned call was only needed for its request; this rebuilt call carries the
                // signed headers and is the one executed. Each build reads the refresh token from
                // UserManager at that moment.
                call = authApi.refreshTokenCall(UserManager.instance.accessToken?.refresh_token,
                    checkMap) ?: run{
                    return false
                }
                // Runs on the interceptor's thread while holding the class lock, so other requests
                // that need token work wait until it returns.
                val response = call.execute()
                response?.let {
                    if (it.isSuccessful) {
                        AgentLogger.logOk("token.refresh ok")
                        val bodyString = it.body()?.string()
                        val accessToken = GsonUtils.fromJson(bodyString, AccessToken::class.java)
                        UserManager.instance.saveAuthToken(accessToken)
                        iz.set(true)
                        return true
                    }
                }?: run {
                    AgentLogger.logUser("token.refresh fail","token null")
                }
                // Reached only for a non-successful reply, since the success branch has already
                // returned.
                handleErrorResponse(response)

            } catch (t: Throwable) {
                AgentLogger.logUser("token.refresh fail","ex=${t.message}")
                t.printStackTrace()
            }
        }
        return iz.get()
    }

    /**
     * Unless forced, returns true while the stored access token still has at least
     * deviceRefreshLeadMinutes left. Otherwise it fetches a signed device token and returns true
     * only if the reply is successful. A missing call object also returns true, so intercept still
     * applies the Authorization header.
     */
    private fun refreshDeviceToken(force: Boolean = false): Boolean {
            val iz = AtomicBoolean(false)
            synchronized(TokenInterceptor::class.java) {
                if (!force) {
                    //把过期时间转为毫秒，再跟当前时间对比
                    val expiresMs = UserManager.instance.accessToken?.expires_at
                    // With the 5-minute lead (300,000 ms), a token with 420,000 ms left returns
                    // true here and skips the network call; one with 200,000 ms left goes on to
                    // fetch.
                    if ((ExpireTime.toEpochSeconds(expiresMs).times(1000) - currentServerTime()) >= TimeUnit.MINUTES.toMillis(
                            deviceRefreshLeadMinutes)) {
                        return true
                    }
                }

                val traceId = UUID.randomUUID().toString()
                val deviceId = SdkUtil.getUUID(AppInitializer.context)
                val ts = currentServerTime()
                val agent = AuthInterceptor.userAgent()

                try {
                    var call = authApi.deviceTokenCall(emptyMap()) ?: return true

                    val signature = RequestSigner.INSTANCE.signRequest(call.request(), agent, deviceId, traceId, ts.toLong())
                    val checkMap = mapOf(
                        "X-Signature" to "sign=$signature; time=$ts",
                        "User-Agent" to agent,
                        "Device-Id" to deviceId,
                        "X-Request-ID" to traceId
                    )
                    //签名调用取消
                    call.cancel()

                    call = authApi.deviceTokenCall(checkMap) ?: return true
                    val response = call.execute()
                    // Only a successful response is treated as a device token, as in
                    // refreshAccessToken.
                    response?.let {
                        if (it.isSuccessful) {
                            AgentLogger.logOk("token.device ok")
                            val bodyString = it.body()?.string()
                            val accessToken = GsonUtils.fromJson(bodyString, AccessToken::class.java)
                            // UserManager.logout runs before the save, so the device token just
                            // parsed is what UserManager holds afterwards.
                            UserManager.instance.logout()
                            UserManager.instance.saveAuthToken(accessToken)

                            iz.set(true)
                        }
                    }?: run {
                        AgentLogger.logUser("token.device fail","token null")
                    }
                } catch (t: Throwable) {
                    AgentLogger.logUser("token.device fail","ex=${t.message}")
                    t.printStackTrace()
                }
            }
            return iz.get()
    }

    /**
     * Reading the body consumes it; the parsed ErrorDetail is only used in the log line. Only a
     * 401 status leads to logout with the default expired-token reason; other codes do nothing
     * here.
     */
    private fun handleErrorResponse(response: Response) {
        //解析错误信息，401 时退出登录
        val bodyString = response.body()?.string() ?: ""
        val errorDetail = GsonUtils.fromJson(bodyString, ErrorModels.ErrorDetail::class.java)
        when (response.code()) {
            //需要登录
            401 -> {
                AgentLogger.logUser("token.401", "code=${errorDetail?.code} msg=${response.message()}")
                logout()
            }
        }
    }

    /**
     * Exchanges UserManager.token for an access token that carries a refresh token. Returns false
     * when there is no token or a refresh token is already stored. The result is not the reply
     * status but whether a non-empty refresh token is stored after the attempt. A successful reply
     * without one is saved, logged as a failure and gives false.
     */
    private fun upgradeToken(): Boolean {
        synchronized(TokenInterceptor::class.java) {
            if (UserManager.instance.token.isNullOrEmpty()) {
                return false
            }
            val accessToken = UserManager.instance.accessToken
            if (!accessToken?.refresh_token.isNullOrEmpty()) {
                return false
            }
            if (UserManager.instance.accessToken?.refresh_token?.isNotEmpty() == true) {
                return true
            }
            val traceId = UUID.randomUUID().toString()
            val deviceId = SdkUtil.getUUID(AppInitializer.context)
            val ts = currentServerTime()
            val agent = AuthInterceptor.userAgent()

            try {
                var call = authApi.upgradeTokenCall(UserManager.instance.token, emptyMap())
                    ?: return false

                val signature =
                    RequestSigner.INSTANCE.signRequest(call.request(), agent, deviceId, traceId, ts.toLong())
                val checkMap = mapOf(
                    "X-Signature" to "sign=$signature;time=$ts",
                    "User-Agent" to agent,
                    "Device-Id" to deviceId,
                    "X-Request-ID" to traceId
                )
                //签名调用取消
                call.cancel()

                call = authApi.upgradeTokenCall(UserManager.instance.token, checkMap)
                    ?: return false
                val response = call.execute()
                response?.let {
                    if (it.isSuccessful) {
                        val bodyString = it.body()?.string()
                        val accessToken = GsonUtils.fromJson(bodyString, AccessToken::class.java)
                        if (accessToken.refresh_token.isNullOrEmpty()) {
                            AgentLogger.logUser("token.upgrade fail","token null")
                        }else{
                            AgentLogger.logOk("token.upgrade ok")
                        }
                        UserManager.instance.saveAuthToken(accessToken)
                    }
                }?: run {
                    AgentLogger.logUser("token.upgrade fail","token null")
                }
                // Only non-successful replies reach handleErrorResponse, so a 401 from the upgrade
                // call logs the user out.
                if (!response.isSuccessful) {
                    handleErrorResponse(response)
                }
            }catch (t: Throwable) {
                AgentLogger.logUser("token.upgrade fail","ex=${t.message}")
                t.printStackTrace()
            }
        }
        //成功拿到 refreshToken 才能走刷新流程
        return UserManager.instance.accessToken?.refresh_token?.isNotEmpty() == true
    }

    /**
     * Starts an asynchronous server-time request when the stored gap equals 0 or force is true. It
     * does not wait, so the current request still uses the old gap. On success the gap becomes
     * local time minus the server timestamp: local 10,000 and timestamp 9,000 give a gap of 1,000.
     */
    private fun fetchServerTime(force: Boolean) {
        synchronized(TokenInterceptor::class.java) {
            if ((AppInitializer.serverTimeGap != null && AppInitializer.serverTimeGap == 0L)
                || force
            ) {
                try {
                    // The lock only covers the decision to launch; the coroutine writes the gap
                    // later on another thread, outside the lock.
                    GlobalScope.launch {
                        val result = AuthApi().getServerTime()
                        when (result) {
                            is Result.ResultError -> {
                                val ex = result.exception
                            }
                            is Result.ResultSuccess -> {
                                val response = result.data as Map<*, *>
                                val ts = response["timestamp"] as String?
                                AppInitializer.serverTimeGap =
                                    System.currentTimeMillis() - (ts ?: "0").toLong()
                            }
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    /**
     * Local clock corrected by the stored gap: local 10,000 minus a gap of 1,000 gives server time
     * 9,000. Every expiry check in this class uses it.
     */
    private fun currentServerTime(): Long {
        return System.currentTimeMillis() - AppInitializer.serverTimeGap
    }


    companion object {
        // 这些接口直接放行，不经过token检查
        private val tokenSkipPaths = listOf(
            "api/v1/token/refresh",  //获取刷新的accessToken
            "/api/v1/time",  //获取服务器时间戳
            "/api/v1/logout",  //退出登录验证
            "/api/v1/token/upgrade",  //token升级
            "api/v1/sms/login",  //手动登录
            "/api/v1/token/device" //仅获取deviceToken
        )

        /**
         * Matches by substring on the full URL string, so a listed path anywhere in the URL, query
         * included, sends the request on with no token handling.
         */
        fun isSkipPath(path: String): Boolean {
            for (token in tokenSkipPaths) {
                if (path.contains(token)) {
                    return true
                }
            }
            return false
        }

        private val forceRefreshPaths = listOf(
            "/api/v1/fake_refresh_token"
        )

        /**
         * A matched URL never reaches the network: intercept answers it with an empty 200 after
         * any refresh has run.
         */
        fun isForceRefreshPath(path: String): Boolean {
            for (token in forceRefreshPaths) {
                if (path.contains(token)) {
                    return true
                }
            }
            return false
        }
    }


    //检查时间戳和Authorization
    override fun intercept(chain: Interceptor.Chain): Response {
        // Skip paths return before any token work, so requests to the token, time, logout and
        // login endpoints go out without token checks.
        var request = chain.request()
        var urls = request.url().url().toString()
        //请求地址如果包含例如 /api/v1/time， /api/v1/sms/login，直接放行
        if (isSkipPath(urls)) {
            return chain.proceed(request)
        }
        // 更新服务器时间差
        fetchServerTime(false)
        //token不为空且refresh_token为空
        val needUpdate = !UserManager.instance.token.isNullOrEmpty() && UserManager.instance.accessToken?.refresh_token == null
        //刷新aToken且(accessToken快过期)
        val isTokenNearExpiry = isTokenNearExpiry()
        //判断请求路径
        val urlString = request.url().url().toString()
        // Through pathUpgradeNow, the force-refresh path refreshes with force once under 60
        // minutes remain, even if the normal lead has not been reached.
        val pathForceRefresh = isForceRefreshPath(urlString)
        //如果pathForceRefresh isTokenUpgradeDue两个一起才执行
        val pathUpgradeNow = pathForceRefresh && isTokenUpgradeDue()
        //错误taken
        var errorToken = ( isTokenNearExpiry
                && UserManager.instance.accessToken == null
                && !TextUtils.equals(UserManager.instance.resolveUserId(AppInitializer.context), "")
                )

        // needRefresh needs a stored access token and a non-empty user id, while needRefreshDevice
        // needs an empty user id. errorToken covers a non-empty user id with no stored token. Only
        // the first true branch below runs, and needUpdate comes first.
        var needRefresh = (( UserManager.instance.accessToken != null
                && !TextUtils.equals(UserManager.instance.resolveUserId(AppInitializer.context), "")
                && (isTokenNearExpiry|| pathUpgradeNow)))
        val isDeviceNearExpiry = ExpireTime.toEpochSeconds(UserManager.instance.accessToken?.expires_at)
            .times(1000) - currentServerTime() < TimeUnit.MINUTES.toMillis(
            deviceRefreshLeadMinutes
        )
        var needRefreshDevice = TextUtils.equals(UserManager.instance.resolveUserId(AppInitializer.context), "") && isDeviceNearExpiry

        // Stays the original request unless the chosen token call reports success.
        var newRequest = request
        //如果只是需要升级升级刷新令牌
        if (needUpdate) {
            AgentLogger.logOk("token.upgrade start")
            val upgraded = upgradeToken()
            if (upgraded) {
                newRequest = withAuthHeader(request)
            }
        } else if (needRefresh) { // needRefresh
            AgentLogger.logUser("token.refresh start", "webView=$pathUpgradeNow")
            val refreshed = refreshAccessToken(pathUpgradeNow)
            if (refreshed) {
                newRequest = withAuthHeader(request)
            }
            //获取设备令牌
        } else if( needRefreshDevice || errorToken){
            AgentLogger.logUser("token.device start", "errorToken=$errorToken")
            val refreshed = refreshDeviceToken()
            if (refreshed) {
                newRequest = withAuthHeader(request)
            }
        }

        // Also rewrites a request whose Authorization differs from the current header, for example
        // one built before another thread refreshed. A request without an Authorization header is
        // left without one.
        if (newRequest.headers().get("Authorization") != null && newRequest.headers().get("Authorization") != UserManager.instance.authorizationHeader) {
            newRequest = withAuthHeader(newRequest)
        }

        if (pathForceRefresh) {
            Logger.d( "isForceRefreshPath")
            // Built without calling chain.proceed, so nothing is sent for this path. The reply is
            // a 200 with an empty body typed as UTF-8 JSON.
            return Response.Builder()
                .code(200) //状态码
                .message("OK")
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .body(
                    ResponseBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        ""
                    )
                )
                .build()
        }

        val response = chain.proceed(newRequest)
        //仅处理业务、翻译和广告接口的响应
        if (newRequest.url().toString().startsWith(UrlManager.instance().biz_base)
            || newRequest.url().toString().startsWith(UrlManager.instance().interpreter_base)
            || newRequest.url().toString().startsWith(UrlManager.instance().ad_base)
        ) {

            // A missing body or content type, or a non-text type, returns the reply as is, without
            // reading the body.
            val body = response.body() ?: return response
            val contentType = response.body()
                ?.contentType() ?: return response
            if (!isTextContentType(contentType)) {
                return response
            }
            // string() consumes the original body, so a new body is built from the same text
            // before the reply is returned.
            var content = body.string()
            try {
                // A 401 triggers a forced refresh but does not retry this request; the caller
                // still gets the 401 reply. With no stored refresh token, the device-token path is
                // used instead.
                if (response.code() == 401) {
                    val accessToken = UserManager.instance.accessToken
                    if (accessToken?.refresh_token.isNullOrEmpty()) {
                        refreshDeviceToken(true)
                    } else {
                        refreshAccessToken(true)
                    }
                    AgentLogger.logUser("token.401", "${newRequest.url().url()} msg $content")
                }
                val responseBody = ResponseBody.create(body.contentType(), content)
                return response.newBuilder().body(responseBody).build()
            } catch (t: Exception) {
                t.printStackTrace()
                Logger.d(t.message)
            }
        }
        return response
    }

    /**
     * header() replaces any existing Authorization value rather than adding a second one.
     */
    private fun withAuthHeader(request: Request): Request {
        val builder = request.newBuilder()
        builder.header("Authorization", UserManager.instance.authorizationHeader)
        return builder.build()
    }

    private fun isTextContentType(contentType: MediaType?): Boolean {
        if (contentType == null) {
            return false
        }
        if (contentType.subtype().startsWith("multipart/form-data", true)) {
            return false
        }
        if (contentType.subtype().startsWith("document", true)) {
            return false
        }
        return contentType.type() == "text"
                || contentType.subtype().equals("x-www-form-urlencoded", true)
                || contentType.subtype().startsWith("json", true)
                || contentType.subtype().startsWith("xml", true)
                || contentType.subtype().startsWith("html", true)
    }
}
