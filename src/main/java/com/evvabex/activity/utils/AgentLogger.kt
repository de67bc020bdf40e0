/*
 * Writes one-line log entries through android.util.Log under a single tag. All the info-level
 * methods share write, which prefixes a bracketed kind and adds the detail only when it is
 * present. Errors go through Log.e with the throwable instead. The @JvmStatic and @JvmOverloads
 * annotations let Java call these as static methods with the optional argument left out.
 */
package com.evvabex.activity.utils

import android.util.Log

/**
 * Operational log of the app (lifecycle, network, token and user events), one line per event under
 * the tag "Agent", as "[kind] message detail".
 */
object AgentLogger {
    private const val TAG = "Agent"

    private fun write(kind: String, message: String?, detail: Any? = null) {
        // detail is Any, so maps and numbers print through toString; e.g. write("log", "start",
        // mapOf("a" to 1)) logs "[log] start {a=1}", and a null detail logs just "[log] start".
        Log.i(TAG, if (detail == null) "[$kind] $message" else "[$kind] $message $detail")
    }

    @JvmStatic
    @JvmOverloads
    fun log(message: String?, detail: String? = null) = write("log", message, detail)

    @JvmStatic
    fun log(message: String?, params: Map<*, *>?) = write("log", message, params)

    @JvmStatic
    fun logMessage(message: String?, params: Map<*, *>?) = write("message", message, params)

    @JvmStatic
    fun logRedirect(step: String?, detail: String?) = write("redirect", step, detail)

    @JvmStatic
    fun logUser(event: String?, detail: String?) = write("user", event, detail)

    @JvmStatic
    fun logEvent(message: String?) = write("event", message)

    @JvmStatic
    @JvmOverloads
    fun logAct(event: String?, activity: String? = null) = write("act", event, activity)

    @JvmStatic
    fun logInfo(message: String?) = write("info", message)

    @JvmStatic
    fun logApp(event: String?, detail: String?) = write("app", event, detail)

    @JvmStatic
    fun logOk(message: String?) = write("ok", message)

    @JvmStatic
    fun logAppEvent(event: String?) = write("app", event)

    @JvmStatic
    fun logDefault(message: String?) = write("default", message)

    @JvmStatic
    @JvmOverloads
    fun logError(message: String?, t: Throwable? = null) {
        // Unlike write, a null throwable still goes through Log.e, which then logs the message
        // without a stack trace.
        Log.e(TAG, "[error] $message", t)
    }

    @JvmStatic
    fun logFailure(method: String?, url: String?, code: Int, detail: String?) =
        write("http.fail", "$method $url code=$code", detail)

    @JvmStatic
    fun logBizFailure(method: String?, url: String?, rc: String?, detail: String?) =
        write("http.biz_fail", "$method $url rc=$rc", detail)

    @JvmStatic
    fun logSuccess(method: String?, path: String?, code: Int, costMs: Long) =
        write("http.ok", "$method $path code=$code", "cost=${costMs}ms")
}
