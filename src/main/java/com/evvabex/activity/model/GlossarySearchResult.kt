/*
 * Describes one glossary returned by a search, with owner, word count and timestamps; description,
 * tag, icon and upload_task_id may be null.
 */
package com.evvabex.activity.model

data class GlossarySearchResult(
    val id: String,
    val user_id: String,
    val name: String,
    val trans_type: String,
    val description: String?,
    val tag: List<String>?,
    val icon: String?,
    val created_at: Long,
    val updated_at: Long,
    val word_count: Int,
    val upload_task_id: String?,
    val uploadable: Boolean,
    val match_word: Int
)
