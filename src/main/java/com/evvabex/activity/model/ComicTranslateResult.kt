/*
 * Holds one comic translation record: image counts, Int time fields, progress and status strings.
 */
package com.evvabex.activity.model

data class ComicTranslateResult(
    val completed_image_count: Int,
    val cover_image_url: String?,
    val created_at: Int,
    val failed_image_count: Int,
    var filename: String,
    val format: String,
    val id: String,
    val image_count: Int,
    val last_read_at: Int,
    val last_read_page: Int,
    val progress: Int,
    val rc: Int,
    val status: String,
    val trans_type: String,
    val updated_at: Int
)
