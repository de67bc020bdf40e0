/*
 * Small helpers for reading-time analytics. Three clock methods return the current epoch
 * milliseconds, and a new session id is also just the current time. The two report methods pack
 * their arguments into a JSON object and send it through DataTrackingUtil under a fixed event
 * name.
 */
package com.evvabex.activity.utils

import org.json.JSONObject

/** Clock and ids of a reading session, and the report of how long a page was read. */
object HttpHelper {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun newReadSessionId(): Long = System.currentTimeMillis()

    @JvmStatic
    fun nowMillis(): Long = System.currentTimeMillis()

    /** Sends the time spent in the reader as the "web_read_session" event. */
    @JvmStatic
    fun reportReadSession(exposureMs: Long, sourceWebViewSessionId: Long, contentContext: String, popupsName: String, colorMode: String) {
        val json = JSONObject()
        json.put("exposure_ms", exposureMs)
        json.put("session_id", sourceWebViewSessionId)
        // The parameter names differ from the JSON keys: contentContext is sent as "url",
        // popupsName as "model", and sourceWebViewSessionId as "session_id".
        json.put("url", contentContext)
        json.put("model", popupsName)
        json.put("color_mode", colorMode)
        DataTrackingUtil.trackEventObject("web_read_session", json)
    }

    /** Sends the time spent on a page as the "web_page_stay" event. */
    @JvmStatic
    fun reportPageStay(duration: Long, sessionId: Long, url: String, model: String) {
        val json = JSONObject()
        // duration is sent as given; this code does not fix its unit.
        json.put("duration", duration)
        json.put("session_id", sessionId)
        json.put("url", url)
        json.put("model", model)
        DataTrackingUtil.trackEventObject("web_page_stay", json)
    }
}
