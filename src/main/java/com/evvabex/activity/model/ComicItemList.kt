/*
 * Wraps one page of ComicTranslateResult entries with paging totals and rc.
 */
package com.evvabex.activity.model

data class ComicItemList(
    val data: List<ComicTranslateResult>,
    val page: Int,
    val page_size: Int,
    val rc: Int,
    val total: Int,
    val total_pages: Int
)
