/*
 * Describes one translation shortcut record; every field except isSelected is nullable and
 * read-only, while isSelected defaults to false and can change.
 */
package com.evvabex.activity.model

data class TranslateShortcuts(
    val _id: String?,
    val created_at: Int?,
    val dict_name: DictName?,
    val is_valid: Boolean?,
    val model: String?,
    val name: String?,
    val translate_prompt_id: String?,
    val updated_at: Int?,
    val user_id: String?,
    var isSelected: Boolean = false,
    val is_usable: Boolean?,
    /**
     * 是否支持网页内使用
     */
    val is_usable_in_page: Boolean?
)
