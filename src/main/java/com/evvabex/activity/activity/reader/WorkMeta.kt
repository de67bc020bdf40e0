/*
 * Holds a work's metadata. Every field defaults to null or an empty list, and only title can be
 * reassigned after construction.
 */
package com.evvabex.activity.activity.reader

data class WorkMeta(
    var title: String? = null,
    val rating: MetaItem? = null,
    val category: MetaItem? = null,
    val fandoms: List<MetaItem> = emptyList(),
    val relationships: List<MetaItem> = emptyList(),
    val characters: List<MetaItem> = emptyList(),
    val freeforms: List<MetaItem> = emptyList(),
    val author: MetaItem? = null,
    val translatedTitle: String? = null,
)
