/*
 * Pairs an rc code with a non-null url string.
 */
package com.evvabex.activity.model

data class ComicExport(
    val rc: Int,
    val url: String
)
