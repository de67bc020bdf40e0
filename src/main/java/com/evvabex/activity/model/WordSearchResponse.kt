/*
 * Holds one page of WordSearchResult items, where only the data list may be null.
 */
package com.evvabex.activity.model

data class WordSearchResponse(
    val rc: Int,
    val page: Int,
    val page_size: Int,
    val total_pages: Int,
    val total: Int,
    val data: List<WordSearchResult>?
)
