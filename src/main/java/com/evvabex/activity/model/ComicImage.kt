/*
 * Describes one image by index and URL, with a mutable translateStatus defaulting to 0.
 */
package com.evvabex.activity.model

data class ComicImage(
    val index: Int,
    val imageUrl: String,
    var translateStatus: Int = 0 // 单图翻译状态
)
