/*
 * Outcome of a comic upload: status code, error text and code, and upload id.
 */
package com.evvabex.activity.model

data class ComicUploadResult(
    val code: Int,
    val error: String?,
    val error_code: Int,
    val upload_id: String?
)
