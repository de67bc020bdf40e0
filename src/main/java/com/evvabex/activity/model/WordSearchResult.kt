/*
 * Immutable value holder pairing source and target text with type, optional tag, case flag, two
 * timestamps and optional dictionary fields.
 */
package com.evvabex.activity.model

data class WordSearchResult(
        val id: String,
        val source: String,
        val target: String,
        val trans_type: String,
        val tag: String?,
        val case_sensitive: Boolean,
        val created_at: Long,
        val updated_at: Long,
        val dict_name: String?,
        val dict_id: String?
)
