package com.evvabex.activity.activity.reader

/** Single font file info. */
data class LocalFontInfo(
    val filePath: String,
    val fontWeight: String? = null
)
