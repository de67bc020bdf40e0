/*
 * Glossary record that serializes itself to JSON and picks a display name by app language, falling
 * back to the raw name when a localized name is missing.
 */
package com.evvabex.activity.model

import android.text.TextUtils
import app.core.AppInitializer
import com.evvabex.activity.R
import com.evvabex.activity.utils.GsonUtils
import com.evvabex.activity.utils.KeyboardUtils2

data class Glossary(var name: String, var name_request: String, var id: String,
                    var trans_type: String, var icon: String, var created_at: Long,
                    var word_count: Int, var isCommon: Boolean) {

    /**
     * Optional localized names; while null, name1 returns name instead.
     */
    var name_en: String? = null

    var name_zh: String? = null

    /**
     * Rebuilt through GsonUtils on every read, so it reflects the current var values.
     */
    val json: String
        get() = GsonUtils.toJson(this)

    // Display name in the app's language; the built-in default glossary uses a string resource
    val name1: String
        get() {
            // This reserved name always shows the string resource, whatever the language or
            // localized names.
            if (TextUtils.equals(name, "default_all2all")) {
                return AppInitializer.getContext().getString(R.string.default_glossary)
            }
            // Chinese reads name_zh; every other language reads name_en.
            if (KeyboardUtils2.isChinese(AppInitializer.getContext())) {
                return if (name_zh == null) name else name_zh!!
            }
            return if (name_en == null) name else name_en!!
        }

    /**
     * An empty name_request falls back to name.
     */
    val nameRequest: String
        get() = if (name_request == null || TextUtils.isEmpty(name_request)) name else name_request
}
