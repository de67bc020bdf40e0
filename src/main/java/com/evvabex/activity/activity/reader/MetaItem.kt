/*
 * Pairs original text with an optional translation and link.
 */
package com.evvabex.activity.activity.reader

data class MetaItem(
    val original: String,
    val translated: String?,
    val href: String? = null
) {
    /**
     * Returns null when href is null or blank.
     */
    fun hrefOrNull(): String? = href?.takeIf { it.isNotBlank() }
}
