/*
 * Front end for the script repository: it passes the application context through, turns a missing
 * or blank extractor script into null with an error log, and returns the optional script exactly
 * as loaded.
 */
package com.evvabex.activity.activity.reader.extractor

import android.content.Context
import com.evvabex.activity.utils.Logger

object ExtractorScript {
    private const val TAG = "ExtractorScript"

    suspend fun getScript(context: Context): String? {
        val script = ExtractorScriptRepository.loadScript(context.applicationContext)
        if (script.isNullOrBlank()) {
            Logger.e(TAG, "getScript: empty")
            return null
        }
        return script
    }

    suspend fun getPrejectScript(context: Context): String? {
        return ExtractorScriptRepository.loadPrejectScript(context.applicationContext)
    }

    fun invalidate() {
        ExtractorScriptRepository.invalidate()
    }
}
