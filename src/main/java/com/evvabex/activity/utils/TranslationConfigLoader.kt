/*
 * Calls AiModelRepository.refresh and, from its callback, posts onSuccess to the main looper.
 * There is no failure callback, so onSuccess is the only signal.
 */
package com.evvabex.activity.utils

import android.os.Handler
import android.os.Looper

/** Loads the translation settings the text page shows (the AI model list); the callback runs on the main thread. */
object TranslationConfigLoader {

    interface LoadCallback {
        fun onSuccess()
    }

    @JvmStatic
    fun load(callback: LoadCallback) {
        AiModelRepository.refresh { Handler(Looper.getMainLooper()).post { callback.onSuccess() } }
    }
}
