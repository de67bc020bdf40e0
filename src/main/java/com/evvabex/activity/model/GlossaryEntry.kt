package com.evvabex.activity.model

/**
 * 术语词典单条对应条目
 * @param id 词条 id
 * @param source 原文
 * @param target 译文
 * @param tag 标签
 * @param case_sensitive 区分大小写
 */
data class GlossaryEntry(
    var id: String,
    var source: String,
    var target: String,
    var tag: String,
    var case_sensitive: Boolean
)
