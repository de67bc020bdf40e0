/*
 * Pairs display text with a link target and treats a blank href as no link.
 */
package com.evvabex.activity.activity.reader.data

import org.json.JSONObject

data class LinkText(
    val text: String,
    val href: String
) {
    fun hrefOrNull(): String? = href.takeIf { it.isNotBlank() }

    companion object {
        @JvmStatic
        fun ofText(text: String?): LinkText? {
            if (text.isNullOrBlank()) return null
            return LinkText(text = text, href = "")
        }

        @JvmStatic
        fun fromJson(json: JSONObject?): LinkText? {
            if (json == null) return null
            val text = json.optString("text").orEmpty()
            val href = json.optString("href").orEmpty()
            // Returns null only when both fields are blank, so entries with only text or only an
            // href are kept.
            if (text.isBlank() && href.isBlank()) return null
            return LinkText(text = text, href = href)
        }
    }
}
