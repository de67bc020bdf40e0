/*
 * Holds one page of TranslationStyleModel entries, where every field, paging counters included,
 * may be null.
 */
package com.evvabex.activity.model

data class TranslationStyleList (
    val data:List<TranslationStyleModel>?,
    val page:Int?,
    val page_size:Int?,
    val rc:Int?,
    val total:Int?,
    val total_pages:Int?
)
