/*
 * Holds one page of glossary search hits, with paging counts.
 */
package com.evvabex.activity.model

data class GlossarySearchResponse(
    val rc: Int,
    val page: Int,
    val page_size: Int,
    val total_pages: Int,
    val total: Int,
    val data: List<GlossarySearchResult>?
)
