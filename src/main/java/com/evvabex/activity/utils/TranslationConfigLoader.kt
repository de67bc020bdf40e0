package com.evvabex.activity.utils

import android.os.Handler
import android.os.Looper

/** Loads the translation config (the AI model list) again and reports back on the main thread. */
object TranslationConfigLoader {

    interface LoadCallback {
        fun onSuccess()
    }

    @JvmStatic
    fun load(callback: LoadCallback) {
        AiModelRepository.refresh {
            Handler(Looper.getMainLooper()).post { callback.onSuccess() }
        }
    }
}
