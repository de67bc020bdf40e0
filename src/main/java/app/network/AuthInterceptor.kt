/*
 * Adds identifying and credential headers to each outgoing request before it proceeds down the
 * chain; a header the caller already set always stays as set.
 */
package app.network

import android.os.Build
import app.core.AppInitializer
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.UserManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Puts the app's User-Agent and, when a token is held, the Authorization header on each request
 * that does not carry them yet. TokenInterceptor refreshes the token afterwards.
 */
class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        if (request.header("User-Agent") == null) {
            builder.header("User-Agent", userAgent())
        }
        val authorization = UserManager.getInstance().authorizationHeader
        // An empty value from UserManager means no token is held, and then no Authorization header
        // is added at all.
        if (request.header("Authorization") == null && authorization.isNotEmpty()) {
            builder.header("Authorization", authorization)
        }
        return chain.proceed(builder.build())
    }

    companion object {
        /** "<package>/<version> (Android <release>; <model>)". */
        @JvmStatic
        fun userAgent(): String {
            val context = AppInitializer.getContext()
            // Without an application context the app part falls back to the literal "app", giving
            // "app (Android <release>; <model>)".
            val app = if (context == null) "app" else context.packageName + "/" + KeyboardUtils2.getVersionName(context)
            return "$app (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
        }
    }
}
