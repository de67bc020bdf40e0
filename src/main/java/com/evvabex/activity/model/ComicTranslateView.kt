/*
 * Holds a comic translation result: cover, last read page, raw and result image URL lists.
 */
package com.evvabex.activity.model

data class ComicTranslateView(
    val cover_image_url: String?,
    val last_read_page: Int,
    val raw_image_urls: List<String>,
    val rc: Int,
    val result_image_urls: List<String>
)
