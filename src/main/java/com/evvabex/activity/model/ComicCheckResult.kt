/*
 * Carries an image count, an rc code and an optional upload_id.
 */
package com.evvabex.activity.model

data class ComicCheckResult(
    val image_count: Int,
    val rc: Int,
    val upload_id: String?
)
